/*
 * Message-less checked exception; CutlatTask throws it to abort after reporting a read error.
 */
package de.velnevio.mpibpc.cutlat;

@SuppressWarnings("serial")
class InterruptedException extends Exception {

    public InterruptedException() {
	super();
    }

}
