/*
 * STAND-IN for bemajava.BemaInteger, the out-parameter holder of Bematech's Java binding of
 * BemaFI32.dll: the called function writes its numeric answer into number.
 */
package bemajava;

public class BemaInteger {

    public int number;
}
