package com.mivorio.dev540217.app647124;

/**
 * Largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout records it on its
 * first draw. Zero until then.
 */
public class TextureLimits
{
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
