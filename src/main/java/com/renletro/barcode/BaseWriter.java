/*
 * Abstract class with no members; subclasses inherit nothing from it.
 */
package com.renletro.barcode;

public abstract class BaseWriter {


}
