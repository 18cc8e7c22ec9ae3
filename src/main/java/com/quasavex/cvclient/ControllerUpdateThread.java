/*
 * Polls both controllers' data about every 10 ms on its own thread, until running is set to false.
 */
package com.quasavex.cvclient;

class ControllerUpdateThread extends Thread {

    final CVControllerManager manager;

    /**
     * Volatile, so a false written from another thread ends the loop at its next check.
     */
    public volatile boolean running;

    ControllerUpdateThread(CVControllerManager controllerManager) {
        this.running = true;
        this.manager = controllerManager;
    }

    @Override
    public void run() {
        while (this.running) {
            PLOG.D("CVControllerManager",
                    this.manager.mainController + "  " + this.manager.firstController);
            this.manager.firstController.updateData();
            this.manager.secondController.updateData();
            try {
                sleep(10);
            } catch (InterruptedException e) {
                PLOG.E("CVControllerManager", "update thread sleep exception");
            }
        }
    }
}
