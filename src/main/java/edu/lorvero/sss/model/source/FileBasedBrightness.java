package edu.lorvero.sss.model.source;

/**
 * A brightness distribution held in the file found at <code>getBrightnessFile()</code>.
 */
public abstract class FileBasedBrightness extends SourceBrightness
{
}
