package cn.torbenia.duty.drivers;

import cn.torbenia.SJJ1310.devices.Driver;

/**
 * The driver Communication.initHsm loads for model SJJ1310 (<code>cn.torbenia.duty.drivers.</code> + model).
 */
public class SJJ1310 extends Driver {
	public SJJ1310() {
		super();
	}
}
