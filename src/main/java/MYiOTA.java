/*
 * Entry class that the platform launches; all of its behaviour is inherited from BaseMidlet.
 */
import app.BaseMidlet;

public class MYiOTA extends BaseMidlet {
}
