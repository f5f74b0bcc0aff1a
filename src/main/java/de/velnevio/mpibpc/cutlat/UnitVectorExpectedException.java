/*
 * Checked exception project() throws when either axis vector is not of unit length.
 */
package de.velnevio.mpibpc.cutlat;

@SuppressWarnings("serial")
class UnitVectorExpectedException extends Exception {
    public UnitVectorExpectedException() {
	super();
    }

}
