package com.garmeria.datepicker;

/**
 * A control or dialog that can tell whether what it holds is valid.
 */
public interface IValidation {
	boolean IsValid();
}
