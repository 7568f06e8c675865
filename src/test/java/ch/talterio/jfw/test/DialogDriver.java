/*
 * Runs as a Java agent before main. premain starts a daemon thread that polls all windows every
 * 300 ms and passes each newly showing dialog to answer exactly once. answer gathers labels and
 * buttons through collect, prints their joined text, and applies the first rule whose fragment
 * appears in that text by scheduling a tick and click on the Swing event thread.
 */
package ch.talterio.jfw.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Java agent of the tests' child JVMs: answers their dialogs as a user would. The argument holds
 * rules "fragment=button" separated by ';': a dialog whose text holds the fragment gets that button
 * clicked, "+button" ticks its checkbox first; '_' stands for a space. Every dialog's text is printed as "DIALOG: ...".
 */
public class DialogDriver
{
    public static void premain(String rules)
    {
        // Underscores become spaces before the split. For example, "Update_now=+Yes;Error=OK"
        // yields the rules "Update now=+Yes" and "Error=OK".
        final String[] list = rules == null || rules.isEmpty() ? new String[0] : rules.replace('_', ' ').split(";");
        Thread watcher = new Thread(() -> {
            // Weak keys let disposed dialogs be garbage collected. Set membership means a dialog
            // object is answered at most once, even if it is shown again.
            Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
            while (true)
            {
                try
                {
                    // An interrupt during the sleep ends the watcher.
                    Thread.sleep(300);
                }
                catch (InterruptedException x)
                {
                    return;
                }
                for (Window window : Window.getWindows())
                {
                    if (window instanceof Dialog && window.isShowing() && seen.add(window))
                    {
                        answer((Dialog)window, list);
                    }
                }
            }
        }, "DialogDriver");
        // A daemon thread, so the watcher never keeps the child JVM alive.
        watcher.setDaemon(true);
        watcher.start();
    }


    private static void answer(Dialog dialog, String[] rules)
    {
        List<Component> components = new ArrayList<>();
        collect(dialog, components);
        // String.valueOf turns a null title into the text "null".
        StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
        for (Component c : components)
        {
            // collect adds only JLabels and AbstractButtons, so any component that is not a label
            // is a button.
            String label = c instanceof JLabel ? ((JLabel)c).getText() : ((AbstractButton)c).getText();
            if (label != null)
            {
                text.append(" | ").append(label);
            }
        }
        System.out.println("DIALOG: " + text);

        for (String rule : rules)
        {
            String[] parts = rule.split("=", 2);
            // Rules are tried in order and only the first match acts. Each rule must contain '=',
            // otherwise parts[1] does not exist.
            if (text.indexOf(parts[0]) >= 0)
            {
                boolean tick = parts[1].startsWith("+");
                String button = tick ? parts[1].substring(1) : parts[1];
                // The event thread handles the ticking and clicking, since Swing components belong
                // to it. Components are handled in the depth-first order in which collect found
                // them.
                SwingUtilities.invokeLater(() -> {
                    for (Component c : components)
                    {
                        if (c instanceof JCheckBox && tick)
                        {
                            ((JCheckBox)c).setSelected(true);
                        }
                        else if (c instanceof AbstractButton && button.equals(((AbstractButton)c).getText()))
                        {
                            ((AbstractButton)c).doClick();
                        }
                    }
                });
                return;
            }
        }
    }


    private static void collect(Container container, List<Component> components)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JLabel || c instanceof AbstractButton)
            {
                components.add(c);
            }
            if (c instanceof Container)
            {
                // Descends into every container, buttons included, so nested labels and buttons
                // are found depth-first.
                collect((Container)c, components);
            }
        }
    }
}
