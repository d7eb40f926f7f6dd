/*
 * Single-method callback that PasoTask runs on its background thread.
 */
package renvedor.sergas.utils;

public interface MyThread {
    public void run();
}
