/*
 * Unit tests for the command lines the Linux, Mac and Windows launchers build to run the updater,
 * to restart the application and to redirect the update through the updater jar. setUp creates an
 * Application with one executable name per platform, and prepare loads the update info into a
 * launcher so that its info lines can be appended to the expected commands.
 */
package ch.talterio.jfw.update2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.talterio.jfw.Application;
import ch.talterio.jfw.callback.UpdateCallbacks;
import ch.talterio.jfw.tools.AppPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update, restart and redirect commands of the three launchers (the tests run with KDE_FULL_SESSION=true).
 */
public class LauncherCommandsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String base;

    private String[] lines;


    @Before
    public void setUp() throws Exception
    {
        File config = tmp.newFile();
        Files.write(config.toPath(), ("version=1.0.0\nupdaterurl=http://localhost:1/update.xml\nlinux.executable.name=app.sh\n"
                + "win.executable.name=app.exe\nmac.executable.name=App\n").getBytes());
        new Application(null, getClass(), "Test", tmp.newFolder().getPath(), new UpdateCallbacks(), config.getPath(),
                null, true, false);
        // The redirect command names this static file in its CONFIG_FILE argument.
        UpdateLauncher.configFile = "configuration.properties";
        base = AppPaths.getInstance(Application.class).getBaseDir();
    }


    /**
     * The loader runs on the test thread through run(), so the info lines are ready when it
     * returns; they are stored in lines for command() and redirect().
     */
    private <T extends UpdateLauncher> T prepare(T launcher)
    {
        launcher.properties.setProperty("lib.updater", "jfw-update.jar");
        // UpdateInfoLoader is an inner class, so it is created on the launcher it belongs to.
        launcher.infoLoader = launcher.new UpdateInfoLoader();
        launcher.infoLoader.run();
        lines = launcher.infoLoader.getInfo().getLines();
        assertEquals("URL=\"http://localhost:1/update.xml\"", lines[0]);
        return launcher;
    }


    /**
     * The given parts come first, followed by every info line in order.
     */
    private String[] command(String... parts)
    {
        List<String> command = new ArrayList<>(Arrays.asList(parts));
        command.addAll(Arrays.asList(lines));
        return command.toArray(new String[0]);
    }


    /**
     * The bundled java runs the updater jar with the info lines, and REDIRECT_LAUNCHER with the
     * quoted config file name is appended at the very end.
     */
    private String[] redirect()
    {
        String[] command = command(base + "jre/bin/java", "-jar", base + "jfw-update.jar");
        command = Arrays.copyOf(command, command.length + 2);
        command[command.length - 2] = "REDIRECT_LAUNCHER";
        command[command.length - 1] = "CONFIG_FILE=\"configuration.properties\"";
        return command;
    }


    @Test
    public void linuxRunsUpdaterThroughSudoTool() throws Exception
    {
        LinuxLauncher linux = prepare(new LinuxLauncher());

        // kdesu gets the whole java call as one string, with the info lines as separate arguments
        // after it.
        assertArrayEquals(command("kdesu", base + "jre/bin/java -jar " + base + "jfw-update.jar"), linux.buildUpdateCommand());
        assertArrayEquals(new String[]{base + "app.sh", "noupdatecheck"}, linux.buildRestartCommand());
        assertArrayEquals(redirect(), linux.buildRedirectCommand());
    }


    @Test
    public void macRunsUpdaterWithSystemJava() throws Exception
    {
        MacLauncher mac = prepare(new MacLauncher());

        assertArrayEquals(command("java", "-jar", base + "jfw-update.jar"), mac.buildUpdateCommand());
        // The Mac restart runs the executable inside the .app bundle; each platform restarts with
        // noupdatecheck.
        assertArrayEquals(new String[]{base + "App.app/Contents/MacOS/App", "noupdatecheck"}, mac.buildRestartCommand());
        String[] redirect = redirect();
        // The Mac redirect differs only in using the system java instead of the bundled one.
        redirect[0] = "java";
        assertArrayEquals(redirect, mac.buildRedirectCommand());
    }


    @Test
    public void windowsJoinsInfoLinesForUpdateExe() throws Exception
    {
        WindowsLauncher windows = prepare(new WindowsLauncher());

        // update.exe receives all info lines joined by spaces in a single argument.
        assertArrayEquals(new String[]{base + "update.exe", String.join(" ", lines)}, windows.buildUpdateCommand());
        assertArrayEquals(new String[]{base + "app.exe", "noupdatecheck"}, windows.buildRestartCommand());
        assertArrayEquals(redirect(), windows.buildRedirectCommand());
    }
}
