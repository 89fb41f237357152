package com.alreza.decoder;

/**
 * Simple enumerated type for indicating which colour of source (audio) signal we are addressing.
 *
 */
public enum Colour
{
    /**
     * PD.setSSFromName parses these by exact name; renaming breaks that lookup.
     */
    Red,
    Green,
    Amber,
    InvalidColour
}
