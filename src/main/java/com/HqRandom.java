package com;

import java.security.SecureRandom;

/**
 * Random numbers from a strong source, for Auto Generate Password.
 */
public class HqRandom extends SecureRandom {
	/**
	 * This keeps the serialized form of this SecureRandom subclass fixed.
	 */
	private static final long serialVersionUID = 1L;
}
