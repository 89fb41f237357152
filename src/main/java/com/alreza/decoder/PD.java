package com.alreza.decoder;

import java.io.Serializable;

/**
 * Signal data being passed between native and Java code.
 * <p>
 * <b>N.B. THIS FILE IS IN USE BY THE NATIVE CODE. DO NOT CHANGE NAMING BEFORE UNDERSTANDING THIS.</b>
 *
 */
public class PD implements Serializable
{
    /**
     * Changing this value stops previously serialized instances from deserializing into this
     * class.
     */
    protected static final long serialVersionUID = -5762023453346071527L;

    /**
     * Not final, so reassigning it changes what reset() writes; int and long fields receive it
     * widened, so they also read -1.
     */
    public static short INV = -1;               // An invalid value for all primitive types

    /**
     * Indicates the source marker signal colour.
     *
     * @see Colour
     */
    public Colour sS;

    /**
     * The signal strength of the main signal.
     */
    public short mSS;

    /**
     * The volume of the main signal.
     */
    public short mV;

    /**
     * The signal strength of the context signal.
     */
    public short cSS;

    /**
     * The volume of the context signal.
     */
    public short cV;

    /**
     * The best source signal strength.
     */
    public short bSPS;


    /**
     * Indicates the confidence in the source signal.
     *
     * @see Confidence
     */
    public Confidence sC;

    /**
     * The source energy sum.
     */
    public int sES;

    /**
     * The content of the marker detected in the main signal.
     */
    public String ms;

    /**
     * An estimate of the noise floor.
     */
    public short nFE;

    /**
     * The 95% marker signal strength.
     */
    public short msSS95pc;

    /**
     * The volume of the marker signal.
     */
    public short msV;

    /**
     * The source noise.
     */
    public short sN;

    /**
     * The best marker signal strength.
     */
    public short bSPM;

    /**
     * Indicates the confidence in the marker content.
     *
     * @see Confidence
     */
    public Confidence msC;

    /**
     * The marker energy sum.
     */
    public int mES;

    /**
     * The timestamp of the audio buffer.
     */
    public long tS;

    /**
     * The position within the context.
     */
    public long cP;

    /**
     * The offset within the context.
     */
    public long cO;

    /**
     * Default constructor for a PD class.
     */
    public PD()
    {
        // A new instance starts in the reset state: numbers -1, enums and ms null.
        reset();
    }

    /**
     * Copy consructor.
     * @param other PD object to copy.
     */
    public PD ( PD other )
    {
        this.sS = other.sS;
        this.mSS = other.mSS;
        this.mV = other.mV;
        this.cSS = other.cSS;
        this.cV = other.cV;
        this.bSPS = other.bSPS;
        this.sC = other.sC;
        this.sES = other.sES;
        // Only ms is copied into a new object; the enum fields share their constants and the rest
        // are primitives copied by value.
        this.ms = other.ms != null ? new String ( other.ms ) : null;
        this.nFE = other.nFE;
        this.msSS95pc = other.msSS95pc;
        this.msV = other.msV;
        this.sN = other.sN;
        this.bSPM = other.bSPM;
        this.msC = other.msC;
        this.mES = other.mES;
        this.tS = other.tS;
        this.cP = other.cP;
        this.cO = other.cO;
    }

    /**
     * Resets all the values for these calulated signal characteristics back to their 'undefined/invalid'
     * state, ready to be reused.
     */
    public void reset()
    {
        // Reset results
        this.sS = null;
        this.mSS = INV;
        this.mV = INV;
        this.cSS = INV;
        this.cV = INV;
        this.bSPS = INV;
        this.sC = null;
        this.sES = INV;
        this.ms = null;
        this.nFE = INV;
        this.msSS95pc = INV;
        this.msV = INV;
        this.sN = INV;
        this.bSPM = INV;
        this.msC = null;
        this.mES = INV;
        // The long fields get -1 as well, so -1 marks an unset timestamp, position or offset.
        this.tS = INV;
        this.cP = INV;
        this.cO = INV;
    }

    /**
     * Set the value for the marker
     * @param s marker string.
     */
    public void setMs(String s){
        ms = s;
    }

    /**
     * Set the value for the marker confidence
     * @param s confidence name.
     */
    public void setMsCFromName(String s){
        // valueOf needs an exact, case-sensitive constant name; any other string throws
        // IllegalArgumentException and null throws NullPointerException.
        msC = Confidence.valueOf(s);
    }

    /**
     * Set the value for the source confidence
     * @param s confidence name.
     */
    public void setSCFromName(String s){
        sC = Confidence.valueOf(s);
    }

    /**
     * Set the value for the source colour
     * @param s colour name.
     */
    public void setSSFromName(String s){
        sS = Colour.valueOf(s);
    }
}
