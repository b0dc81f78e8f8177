package etd.handler;

/**
 * No rule of its own beyond the flags NameHandler sets: the approval rule of SoglasHandler.
 */
public class GU2VHandler extends SoglasHandler {
}
