package ch.talterio.jfw.gui;

import javax.swing.JPanel;

/**
 * Panel of the framework.
 */
public class JfwPanel extends JPanel
{
}
