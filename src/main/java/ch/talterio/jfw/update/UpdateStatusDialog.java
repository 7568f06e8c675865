/*
 * Shows the updater's progress as three labelled bars, for connecting, downloading and unpacking
 * or copying, plus a cancel button. JfwUpdater calls startConnecting, startDownloading,
 * startCopying and finishCopying from its worker thread in that order, and each posts its bar
 * changes to the UI thread. Each later step also calls the one before it, so earlier bars get
 * their final value even when a step was skipped. The cancel button records the cancellation and
 * hands over to JfwUpdater.cancel, which closes this dialog and ends the process.
 */
package ch.talterio.jfw.update;

import ch.talterio.jfw.gui.BaseDialog;
import ch.talterio.jfw.gui.JfwButton;
import ch.talterio.jfw.gui.JfwLabel;
import ch.talterio.jfw.gui.JfwPanel;
import ch.talterio.jfw.tools.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

class UpdateStatusDialog extends BaseDialog
{
    static final Logger LOG = Logger.getLogger("jfw.update.JfwUpdateStatusDialog");

    private JfwPanel contentPanel = null;

    private JfwLabel runningLabel = null;

    private JfwLabel connectionLabel = null;

    private JfwLabel downloadLabel = null;

    private JfwLabel unzipLabel = null;

    private IndeterminateProgressBar connectionBar = null;

    private IndeterminateProgressBar downloadBar = null;

    private IndeterminateProgressBar copyBar = null;

    private JfwButton cancelButton = null;

    /**
     * Set by the cancel button and checked by JfwUpdater between its steps.
     */
    private boolean cancelled = false;

    /**
     * Serialises building, the step methods and cancel. Because cancel keeps the lock while
     * JfwUpdater.cancel may sleep ten seconds and exit, a step method called from the update
     * thread meanwhile waits.
     */
    private Object lock = new Object();

    private JfwUpdater updater;


    /**
     * setAlwaysOnTop is looked up by reflection so the dialog still opens on runtimes without it;
     * the failure is only logged.
     */
    UpdateStatusDialog(JfwUpdater _updater)
    {
        super(null, "_UpdaterDownloadTitel", false);
        updater = _updater;
        buildUi();
        setResizable(false);
        try
        {
            getClass().getMethod("setAlwaysOnTop", new Class[]{boolean.class}).invoke(this, new Object[]{new Boolean(true)});
        }
        catch (Exception x)
        {
            LOG.warn("'setAlwaysOnTop' wird nicht unterstützt.", x);
        }
    }


    public void setTitle(String titel)
    {
        super.setTitle(titel, null);
    }


    boolean isCancelled()
    {
        return cancelled;
    }


    private void buildUi()
    {
        synchronized (lock)
        {
            setContentPane(getContentPanel());

            // The bars exist here only because getContentPanel just created them through their
            // getters. The maximums 2, 1 and 1 equal the values set when each step ends, so each
            // bar then shows full.
            connectionBar.setMaximum(2);
            downloadBar.setMaximum(1);
            copyBar.setMaximum(1);

            getCancelButton().addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    cancel();
                    getCancelButton().setEnabled(false);
                }
            });
            pack();
        }
    }


    /**
     * Only starts the connection bar spinning; its value is filled in by startDownloading.
     */
    void startConnecting()
    {
        synchronized (lock)
        {
            UiUtil.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    connectionBar.setIndeterminate(true);
                }
            });
        }
    }


    /**
     * Setting the connection bar to its maximum 2 also keeps it from spinning again, since
     * IndeterminateProgressBar ignores being turned on once it has a value.
     */
    void startDownloading()
    {
        synchronized (lock)
        {
            UiUtil.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    connectionBar.setIndeterminate(false);
                    connectionBar.setValue(2);
                    downloadBar.setIndeterminate(true);
                }
            });
        }
    }


    /**
     * Also repeats startDownloading so the connection bar is completed. Once the download bar
     * holds 1, it ignores the repeated setIndeterminate(true).
     */
    void startCopying()
    {
        synchronized (lock)
        {
            UiUtil.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    downloadBar.setIndeterminate(false);
                    downloadBar.setValue(1);
                    copyBar.setIndeterminate(true);
                }
            });
            startDownloading();
        }
    }


    /**
     * JfwUpdater calls this after every run, successful or not. It completes the copy bar itself
     * and, through startCopying and startDownloading, the other two.
     */
    void finishCopying()
    {
        synchronized (lock)
        {
            UiUtil.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    copyBar.setIndeterminate(false);
                    copyBar.setValue(1);
                }
            });
            startCopying();
        }
    }


    /**
     * Two-column grid: row 0 holds the running label across both columns. Rows 1 to 3 pair a label
     * in column 0 with a bar in column 1 (connection, download, unzip beside copy), and row 4
     * holds the cancel button at the right. It is built once and cached.
     */
    private JfwPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
            cancelButtonConstraints.gridx = 1;
            cancelButtonConstraints.insets = new Insets(20, 0, 0, 0);
            cancelButtonConstraints.anchor = GridBagConstraints.EAST;
            cancelButtonConstraints.gridy = 4;

            GridBagConstraints copyBarConstraints = new GridBagConstraints();
            copyBarConstraints.gridx = 1;
            copyBarConstraints.insets = new Insets(20, 0, 0, 0);
            copyBarConstraints.anchor = GridBagConstraints.CENTER;
            copyBarConstraints.weightx = 1.0;
            copyBarConstraints.gridy = 3;

            GridBagConstraints downloadBarConstraints = new GridBagConstraints();
            downloadBarConstraints.gridx = 1;
            downloadBarConstraints.insets = new Insets(20, 0, 0, 0);
            downloadBarConstraints.anchor = GridBagConstraints.CENTER;
            downloadBarConstraints.weightx = 1.0;
            downloadBarConstraints.gridy = 2;

            GridBagConstraints connectionBarConstraints = new GridBagConstraints();
            connectionBarConstraints.gridx = 1;
            connectionBarConstraints.insets = new Insets(20, 0, 0, 0);
            connectionBarConstraints.anchor = GridBagConstraints.CENTER;
            connectionBarConstraints.weightx = 1.0;
            connectionBarConstraints.gridy = 1;

            GridBagConstraints unzipLabelConstraints = new GridBagConstraints();
            unzipLabelConstraints.gridx = 0;
            unzipLabelConstraints.anchor = GridBagConstraints.WEST;
            unzipLabelConstraints.insets = new Insets(20, 10, 0, 0);
            unzipLabelConstraints.gridy = 3;

            GridBagConstraints downloadLabelConstraints = new GridBagConstraints();
            downloadLabelConstraints.gridx = 0;
            downloadLabelConstraints.anchor = GridBagConstraints.WEST;
            downloadLabelConstraints.insets = new Insets(20, 10, 0, 0);
            downloadLabelConstraints.gridy = 2;

            GridBagConstraints connectionLabelConstraints = new GridBagConstraints();
            connectionLabelConstraints.gridx = 0;
            connectionLabelConstraints.anchor = GridBagConstraints.WEST;
            connectionLabelConstraints.insets = new Insets(20, 10, 0, 0);
            connectionLabelConstraints.gridy = 1;

            GridBagConstraints runningLabelConstraints = new GridBagConstraints();
            runningLabelConstraints.gridwidth = 2;
            runningLabelConstraints.gridy = 0;
            runningLabelConstraints.anchor = GridBagConstraints.WEST;
            runningLabelConstraints.insets = new Insets(0, 10, 0, 0);
            runningLabelConstraints.gridx = 0;

            unzipLabel = new JfwLabel("_UpdaterLoadEntzippen");
            downloadLabel = new JfwLabel("_UpdaterLoadStartDownload");
            connectionLabel = new JfwLabel("_UpdaterLoadStartConnection");
            runningLabel = new JfwLabel("_UpdaterLoadRunning");

            contentPanel = new JfwPanel();
            contentPanel.setLayout(new GridBagLayout());
            contentPanel.add(runningLabel, runningLabelConstraints);
            contentPanel.add(connectionLabel, connectionLabelConstraints);
            contentPanel.add(downloadLabel, downloadLabelConstraints);
            contentPanel.add(unzipLabel, unzipLabelConstraints);
            contentPanel.add(getConnectionBar(), connectionBarConstraints);
            contentPanel.add(getDownloadBar(), downloadBarConstraints);
            contentPanel.add(getCopyBar(), copyBarConstraints);
            contentPanel.add(getCancelButton(), cancelButtonConstraints);
        }
        return contentPanel;
    }


    /**
     * Each bar getter creates its bar once, with a preferred size of 300 by 16 pixels, and keeps
     * it in the field the step methods use.
     */
    private JProgressBar getConnectionBar()
    {
        if (connectionBar == null)
        {
            connectionBar = new IndeterminateProgressBar();
            connectionBar.setPreferredSize(new Dimension(300, 16));
        }
        return connectionBar;
    }


    private JProgressBar getDownloadBar()
    {
        if (downloadBar == null)
        {
            downloadBar = new IndeterminateProgressBar();
            downloadBar.setPreferredSize(new Dimension(300, 16));
        }
        return downloadBar;
    }


    private JProgressBar getCopyBar()
    {
        if (copyBar == null)
        {
            copyBar = new IndeterminateProgressBar();
            copyBar.setPreferredSize(new Dimension(300, 16));
        }
        return copyBar;
    }


    /**
     * Created once, so the panel and the listener added in buildUi refer to the same button.
     */
    private JfwButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JfwButton("_buttonCancel");
            cancelButton.setEnabled(true);
        }

        return cancelButton;
    }


    /**
     * The flag is set before handing over, because JfwUpdater.cancel closes this dialog and calls
     * System.exit.
     */
    private void cancel()
    {
        synchronized (lock)
        {
            cancelled = true;
            updater.cancel();
        }
    }


    /**
     * Wird nur indeterminiert, solange noch kein Fortschritt gesetzt wurde.
     */
    static class IndeterminateProgressBar extends JProgressBar
    {
        public void setIndeterminate(boolean newValue)
        {
            // Turning off always passes through. Turning on is ignored once the value is above 0,
            // e.g. after setValue(1) a setIndeterminate(true) has no effect.
            if (!newValue || (getValue() == 0)) super.setIndeterminate(newValue);
        }
    }
}
