/** A test played on the phone: the phone's key codes, and the phone and canvas it plays on. */
abstract class PhonePlay
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;

    Phone phone;
    RpgCanvas canvas;
}
