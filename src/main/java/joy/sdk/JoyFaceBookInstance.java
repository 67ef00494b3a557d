/*
 * Declares an empty class with no fields or methods.
 */
package joy.sdk;

public class JoyFaceBookInstance {
}
