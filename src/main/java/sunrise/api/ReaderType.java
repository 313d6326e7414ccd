package sunrise.api;

/** How the ID-card reader is attached. */
public enum ReaderType {
    OTG, SERIAL_PORT, NFC, POS, BLUETOOTH
}
