package ss.supersync;

/** The application front end (the headless server implements it). */
public interface ISuperSyncApp {
}
