/*
 * Checks Fish3dxApp's table of string values keyed by module and key. It covers setting and
 * reading pairs, loading ini and cfg assets into the table, saving the table to a file and sending
 * messages to the game. Each test starts from a freshly launched MainActivity, whose start-up has
 * already set midas envstr to "release".
 */
package com.miderio.fishingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miderio.fishingonline.start.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class Fish3dxAppTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = Device.launch().get();
    }

    @Test
    public void theTableKeepsModuleKeyPairsWithDefaults() {
        Fish3dxApp.SetModuleKeyValue("msdk", "ver", "1");
        // A second set of the same module and key replaces the value. An unset key reads as null,
        // and only then is the default returned.
        Fish3dxApp.SetModuleKeyValue("msdk", "ver", "2");
        assertEquals("2", Fish3dxApp.GetModuleKeyValue("msdk", "ver"));
        assertNull(Fish3dxApp.GetModuleKeyValue("msdk", "env"));
        assertEquals("dev", Fish3dxApp.GetModuleKeyValueWithDefault("msdk", "env", "dev"));
    }

    @Test
    public void configFilesLoadIntoTheTable() {
        assertEquals("release", Fish3dxApp.GetModuleKeyValue("midas", "envstr"));
        // Loading an asset overwrites keys already in the table and adds new ones.
        Fish3dxApp.LoadConfigFromAssetIni("fish3dx.ini");
        assertEquals("ini", Fish3dxApp.GetModuleKeyValue("midas", "envstr"));
        assertEquals("3.1", Fish3dxApp.GetModuleKeyValue("msdk", "ver"));
        // A missing asset leaves the table as it was, with no exception.
        Fish3dxApp.LoadConfigFromAssetCfg("missing.cfg");
        assertEquals("ini", Fish3dxApp.GetModuleKeyValue("midas", "envstr"));
    }

    @Test
    public void anElementBeforeTheStartOrALineOutsideBracketsStopsTheParse() {
        // A bad element before the start stops the parse before anything from that file is
        // applied, so envstr stays "release".
        Fish3dxApp.LoadConfigFromAssetCfg("element_before_start.cfg");
        assertEquals("release", Fish3dxApp.GetModuleKeyValue("midas", "envstr"));

        // A line outside brackets stops the parse there: values read before it, such as "kept",
        // stay, and later ones such as msdk ver are never set.
        Fish3dxApp.LoadConfigFromAssetCfg("line_outside_brackets.cfg");
        assertEquals("kept", Fish3dxApp.GetModuleKeyValue("midas", "envstr"));
        assertNull(Fish3dxApp.GetModuleKeyValue("msdk", "ver"));
    }

    @Test
    public void saveConfigToXmlWritesToTheGivenPath() throws Exception {
        File file = new File(main.getFilesDir(), "fish3dx.xml");
        // The file is read back with Properties.load as key=value entries named module:key, so
        // "midas:env" is expected to be "devtest".
        Fish3dxApp.SaveConfigToXml(file.getPath());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            saved.load(in);
        }
        assertEquals("devtest", saved.getProperty("midas:env"));
    }

    @Test
    public void theVersionInfoIsTheManifestsVersionName() {
        assertEquals("1.0.0", Fish3dxApp.GetAppVersionInfo(main));
    }

    @Test
    public void messagesGoToTheGameObject() throws Exception {
        // Messages reach the game as SDKObj.method(text): a plain string goes in as it is, and a
        // JSONObject goes in as its compact JSON text.
        Fish3dxApp.SendToUnity("OnReady", "1");
        assertEquals("SDKObj.OnReady(1)", Game.last());
        Fish3dxApp.SendToUnityViaJson("OnState", new JSONObject().put("level", 3));
        assertEquals("SDKObj.OnState({\"level\":3})", Game.last());
    }
}
