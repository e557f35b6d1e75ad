package app.web;

/**
 * Three mutable flags, starting disabled but visible and ready.
 */
public class StateFlags {
    public boolean enabled = false;
    public boolean visible = true;
    public boolean ready = true;

}
