package com.syrofen.stdio.vrml;

/**
 *  	VRML/X97 SFField classes base.
 */

public abstract class SFField extends Field
{
}
