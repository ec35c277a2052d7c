package com.branetro.ui;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class of the child's device: the stand-in server runs while its tests do (see ChildDeviceRig). */
public abstract class ChildDeviceBase {

    @BeforeClass
    public static void startServer() throws Exception {
        ChildDeviceRig.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ChildDeviceRig.stopServer();
    }
}
