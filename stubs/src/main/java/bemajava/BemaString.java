/*
 * STAND-IN for bemajava.BemaString, the out-parameter holder of Bematech's Java binding of
 * BemaFI32.dll: the called function writes its text answer into buffer.
 */
package bemajava;

public class BemaString {

    public String buffer = "";
}
