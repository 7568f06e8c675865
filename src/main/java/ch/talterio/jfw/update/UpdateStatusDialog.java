package ch.talterio.jfw.update;

import ch.talterio.jfw.gui.BaseDialog;
import ch.talterio.jfw.gui.JfwButton;
import ch.talterio.jfw.gui.JfwLabel;
import ch.talterio.jfw.gui.JfwPanel;
import ch.talterio.jfw.tools.UiUtil;

import java.awt.Dimension;
import java.awt.Frame;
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

    private boolean cancelled = false;

    private Object lock = new Object();

    private JfwUpdater updater;


    UpdateStatusDialog(JfwUpdater _updater)
    {
        super((Frame)null, "_UpdaterDownloadTitel", false);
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


    private JfwPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            GridBagConstraints c0 = new GridBagConstraints();
            c0.gridx = 1;
            c0.insets = new Insets(20, 0, 0, 0);
            c0.anchor = GridBagConstraints.EAST;
            c0.gridy = 4;

            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 1;
            c1.insets = new Insets(20, 0, 0, 0);
            c1.anchor = GridBagConstraints.CENTER;
            c1.weightx = 1.0;
            c1.gridy = 3;

            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridx = 1;
            c2.insets = new Insets(20, 0, 0, 0);
            c2.anchor = GridBagConstraints.CENTER;
            c2.weightx = 1.0;
            c2.gridy = 2;

            GridBagConstraints c3 = new GridBagConstraints();
            c3.gridx = 1;
            c3.insets = new Insets(20, 0, 0, 0);
            c3.anchor = GridBagConstraints.CENTER;
            c3.weightx = 1.0;
            c3.gridy = 1;

            GridBagConstraints c4 = new GridBagConstraints();
            c4.gridx = 0;
            c4.anchor = GridBagConstraints.WEST;
            c4.insets = new Insets(20, 10, 0, 0);
            c4.gridy = 3;

            GridBagConstraints c5 = new GridBagConstraints();
            c5.gridx = 0;
            c5.anchor = GridBagConstraints.WEST;
            c5.insets = new Insets(20, 10, 0, 0);
            c5.gridy = 2;

            GridBagConstraints c6 = new GridBagConstraints();
            c6.gridx = 0;
            c6.anchor = GridBagConstraints.WEST;
            c6.insets = new Insets(20, 10, 0, 0);
            c6.gridy = 1;

            GridBagConstraints c7 = new GridBagConstraints();
            c7.gridwidth = 2;
            c7.gridy = 0;
            c7.anchor = GridBagConstraints.WEST;
            c7.insets = new Insets(0, 10, 0, 0);
            c7.gridx = 0;

            unzipLabel = new JfwLabel("_UpdaterLoadEntzippen");
            downloadLabel = new JfwLabel("_UpdaterLoadStartDownload");
            connectionLabel = new JfwLabel("_UpdaterLoadStartConnection");
            runningLabel = new JfwLabel("_UpdaterLoadRunning");

            contentPanel = new JfwPanel();
            contentPanel.setLayout(new GridBagLayout());
            contentPanel.add(runningLabel, c7);
            contentPanel.add(connectionLabel, c6);
            contentPanel.add(downloadLabel, c5);
            contentPanel.add(unzipLabel, c4);
            contentPanel.add(getConnectionBar(), c3);
            contentPanel.add(getDownloadBar(), c2);
            contentPanel.add(getCopyBar(), c1);
            contentPanel.add(getCancelButton(), c0);
        }
        return contentPanel;
    }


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


    private JfwButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JfwButton("_buttonCancel");
            cancelButton.setEnabled(true);
        }

        return cancelButton;
    }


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
            if (!newValue || (getValue() == 0)) super.setIndeterminate(newValue);
        }
    }
}
