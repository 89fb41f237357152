package com.alreza.decoder;

/**
 * A simple representation of a level of confidence in a particular signal characteristic: either
 * InvalidConfidence or one of Strong, Medium, Weak.
 *
 */
public enum Confidence
{
    /**
     * PD looks these up by exact name, so renaming one changes which strings parse.
     */
    InvalidConfidence,
    Strong,
    Medium,
    Weak
}
