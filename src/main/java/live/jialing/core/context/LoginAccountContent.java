package live.jialing.core.context;

/**
 * The login account of the current request. An application with a login hands in its own
 * implementation as a bean named loginAccountContent.
 */
public interface LoginAccountContent {

    String currentLoginAccount();
}
