/*
 * Key-generation settings passed to the driver's generateSymmKey: a strength plus either a
 * SecureRandom or an algorithm name. Whichever of the two a constructor is not given stays null.
 */
package cn.torbenia.hsm.keys;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KeyGenerationParameters implements AlgorithmParameterSpec {

	private SecureRandom random;
	private int strength;
	private String algName = null;

	public KeyGenerationParameters(SecureRandom random, int strength) {
		this.random = random;
		this.strength = strength;
	}

	public KeyGenerationParameters(String algName, int strength) {
		this.random = null;
		// random stays null until setRandom is called.
		this.algName = algName;
		this.strength = strength;
	}

	public void setRandom(SecureRandom random) {
		this.random = random;
	}

	public SecureRandom getRandom() {
		return this.random;
	}

	public String getAlgName() {
		return this.algName;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public int getStrength() {
		return this.strength;
	}
}
