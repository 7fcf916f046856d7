package injection;

/**
 * Marks the *ViewModelKey classes; it has no members.
 */
public interface ViewModelKeyProvider {
}
