package app.data;

/**
 * A volcano shown in the alert card (MainActivity.showVolcano); its id is the volcano uid.
 */
public class VolcanoInfo extends Alert {
}
