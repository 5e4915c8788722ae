/*
 * Keeps system sleep blocking in line with SignInManager's power-save mode. A mode of OFF, in any
 * case, blocks sleep: Windows through BlockMode.SleepMode, macOS through preventSystemSleep. Any
 * other value releases the block. The starting mode is applied once, and only if it is OFF; the
 * mode is then polled every 30 seconds and re-applied whenever it changes.
 */
package pcloud.server;

import sconnect.system.OS;
import sconnect.system.OS.OSType;
import sconnect.system.PowerManager;
import sconnect.system.PowerManager.BlockMode;

import pcloud.signin.SignInManager;

final class SleepPreventionTask implements Runnable {

    public final void run() {
        String sleepState;
        sleepState = SignInManager.getPowerSaveMode();

        if (sleepState.equalsIgnoreCase("OFF")) {
            if (OS.getType() == OSType.Windows) {
                PowerManager.SetPowerMode(BlockMode.SleepMode);
            }
            else if (OS.getType() == OSType.MAC_OS_X) {
                PowerManager.preventSystemSleep();
            }
        }

        do {
            // Compared case-sensitively, so a change in case alone re-applies the same setting.
            if (sleepState.equals(SignInManager.getPowerSaveMode()))
                ;
            else {

                sleepState = SignInManager.getPowerSaveMode();

                if (sleepState.equalsIgnoreCase("OFF")) {
                    if (OS.getType() == OSType.Windows)
                        PowerManager.SetPowerMode(BlockMode.SleepMode);
                    else if (OS.getType() == OSType.MAC_OS_X)
                        PowerManager.preventSystemSleep();
                }
                else {
                    if (OS.getType() == OSType.Windows) {
                        PowerManager.SetPowerMode(BlockMode.None);
                        PowerManager.allowSystemSleep();
                    }
                    else if (OS.getType() == OSType.MAC_OS_X)
                        PowerManager.allowSystemSleep();
                }
            }
            // Interrupts are swallowed, so the loop never ends and run never returns.
            try {
                Thread.sleep(1000 * 30);
            }
            catch (InterruptedException ex) {
            }
        }
        while (true);
    }

}
