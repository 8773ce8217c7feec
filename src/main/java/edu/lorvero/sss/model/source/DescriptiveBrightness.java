package edu.lorvero.sss.model.source;

/**
 * A brightness described by its own values (flux densities, axes, position angle) rather than by
 * a file.
 */
public abstract class DescriptiveBrightness extends SourceBrightness
{
}
