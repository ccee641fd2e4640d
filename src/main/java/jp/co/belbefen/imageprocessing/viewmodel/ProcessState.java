/*
 * States the view model posts as detection, preparation and correction proceed, with one error
 * state for each stage.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

public enum ProcessState {

    INIT,
    DETECTING,
    DETECTED,
    PREPARING,
    PREPARED,
    CORRECTING,
    SUCCESS,
    ERROR_DETECTING,
    ERROR_PREPARING,
    ERROR_CORRECTING;
}
