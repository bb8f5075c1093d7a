/*
 * Supplies the TaHsmProvider to Bouncy Castle's provider-based JCA helper. A provider registered
 * with Security under the same name is preferred; otherwise one instance is created and cached in
 * a static field.
 */
package cn.torbenia.hsm;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.provider.TaHsmProvider;
import org.bouncycastle.jcajce.util.ProviderJcaJceHelper;

import java.security.Provider;
import java.security.Security;

public class JCEHelper extends ProviderJcaJceHelper {

	private static volatile Provider cachedProvider;

	private static final String providerName = TaHsmProvider.PROVIDER_NAME;

	public JCEHelper() {
		super(getTaHsmProvider());
	}

	public static Provider getTaHsmProvider() {

		if (Security.getProvider(providerName) != null)
			return Security.getProvider(providerName);

		if (cachedProvider != null)
			return cachedProvider;

		try {
			cachedProvider = new TaHsmProvider();
		} catch (TAException e) {
			// Leaves the cache empty, so this call returns null and the next call tries to build
			// the provider again.
			cachedProvider = null;
		}

		return cachedProvider;
	}
}
