package com.pelvavel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Reads the program's images from the classpath folder /images.
 */
public class ImageLoader {

	public static BufferedImage load(Class<?> cls, String name) {
		URL url = cls.getResource("/images/" + name);
		try {
			// Both a missing and an unreadable resource give null; callers must allow for it.
			return url == null ? null : ImageIO.read(url);
		} catch (IOException e) {
			return null;
		}
	}
}
