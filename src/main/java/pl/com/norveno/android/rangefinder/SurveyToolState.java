package pl.com.norveno.android.rangefinder;

/**
 * Names are parsed back with valueOf from strings sent across threads, so renaming a constant
 * changes that message format.
 */
public enum SurveyToolState {

    /**
     * Wyłączony Bluetooth. Czyli bez obsługi dalmierza
     */
    BLUETOOTH_OFF,

    /**
     * Połączony dalmierz
     */
    CONNECTED,

    /**
     * Rozłączony dalmierz
     */
    DISCONNECTED,
    /**
     * Błąd przy próbie połączenia
     */
    CAN_NOT_CONNECT,

    /**
     * Próba połączenia z dalmierzem
     */
    CONNECTING,

    /**
     * Nieskonfigurowany dalmierz (brak ustawionego adresu urządzenia)
     */
    NOT_CONFIGURED,

}
