package ch.talterio.jfw.callback;

/**
 * Callbacks of the application for the update; the update module calls none of them.
 */
public class UpdateCallbacks
{
}
