/*
 * Flattens a set of bean-validation violations into a map from property path text to message. An
 * empty set gives an empty map.
 */
package live.jialing.core.beanvalidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class BeanValidators {

    /**
     * Maps each violation's property path to its message.
     */
    public static Map<String, String> extractPropertyAndMessage(Set<? extends ConstraintViolation> constraintViolations) {
        Map<String, String> errors = new HashMap<>();
        for (ConstraintViolation violation : constraintViolations) {
            // When two violations share a path, only the message put last survives, and the set's
            // iteration order decides which one that is.
            errors.put(violation.getPropertyPath().toString(), violation.getMessage());
        }
        return errors;
    }
}
