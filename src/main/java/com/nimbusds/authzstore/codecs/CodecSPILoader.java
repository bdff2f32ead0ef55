package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.util.ServiceLoader;

/**
 * Loads a codec plug-in through {@link ServiceLoader}.
 */
public final class CodecSPILoader {


	/**
	 * Loads and initialises the first enabled plug-in of the specified
	 * type, else initialises and returns the default codec.
	 *
	 * @param type         The codec type. Must not be {@code null}.
	 * @param defaultCodec The default codec. Must not be {@code null}.
	 * @param initCtx      The initialisation context. Must not be
	 *                     {@code null}.
	 *
	 * @return The codec.
	 *
	 * @throws StoreException If a codec failed to initialise.
	 */
	public static <T extends Lifecycle> T load(final Class<T> type, final T defaultCodec, final SPIInitContext initCtx) {
		for (T codec: ServiceLoader.load(type)) {
			if (init(codec, initCtx).isEnabled()) {
				return codec;
			}
		}
		return init(defaultCodec, initCtx);
	}


	private static <T extends Lifecycle> T init(final T codec, final SPIInitContext initCtx) {
		try {
			codec.init(initCtx);
		} catch (Exception e) {
			throw new StoreException("Couldn't initialize " + codec.getClass().getName() + ": " + e.getMessage(), e);
		}
		return codec;
	}


	/**
	 * Prevents public instantiation.
	 */
	private CodecSPILoader() {}
}
