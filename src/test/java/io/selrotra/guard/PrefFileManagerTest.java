package io.selrotra.guard;

import static io.selrotra.guard.Screens.waitFor;
import androidx.core.content.ContextCompat;

import io.selrotra.guard.ui.MainActivity;
import io.selrotra.guard.ui.MainActivityTest;
import io.selrotra.guard.ui.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class PrefFileManagerTest {

    @Before
    public void setUp() throws Exception {
        Screens.newProcess();
    }

    private static boolean readableByOthers(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ);
        } catch (IOException e) {
            return false;
        }
    }

    /** Android creates the folders and writes the file for the owner alone. */
    private static void makePrivate(File... files) throws IOException {
        for (File file : files) {
            file.mkdirs();
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwx------"));
        }
    }

    @Test
    public void modSettingsAreMadeReadableAtStartAndAfterEachChange() throws Exception {
        File dataDir = ContextCompat.getDataDir(ContextCompat.createDeviceProtectedStorageContext(
                org.robolectric.RuntimeEnvironment.getApplication()));
        File prefsDir = new File(dataDir, "shared_prefs");
        makePrivate(dataDir, prefsDir);
        MainActivity activity = MainActivityTest.launch();
        waitFor(() -> readableByOthers(dataDir) && readableByOthers(prefsDir));

        makePrivate(dataDir, prefsDir);
        UIUtils.modPref(activity).edit().putString(Common.KEY_MODE, Common.VALUE_MODE_AUTO).apply();
        waitFor(() -> readableByOthers(dataDir) && readableByOthers(prefsDir)
                && readableByOthers(new File(prefsDir, "ModSettings.xml")));
    }
}
