package ca.gc.dfo.spring_commons.commons_offline_wet.services;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Abstract object that can be extended by all your spring service classes.
 */
public abstract class BaseService {

    /**
     * Detects whether a related object's id has changed.  This method uses
     * reflection to get the id of the related object.  It is assumed that
     * the field that contains the id is named "id".
     * 
     * @param relatedObj
     *      The related object.
     * @param relatedObjId
     *      The value of the related object's id field.
     * @return 
     *      {@code true} if the related object changed, {@code false} otherwise.
     */
    protected boolean detectRelatedObjectChanged(Object relatedObj, Object relatedObjId) {
        // Uses the default field name "id".
        return detectRelatedObjectChanged(relatedObj, relatedObjId, "id");
    }
    
    /**
     * Detects whether a related object's id field has changed. This method uses
     * reflection to get the id of the related object.<br/>
     * The name of the field that contains the related object's id must be specified.
     * 
     * @param relatedObj
     *      The related object.
     * @param relatedObjId
     *      The value of the related object's id field.
     * @param fieldName
     *      The name of the related object's id field.
     * @return 
     *      {@code true} if the related object changed, {@code false} otherwise.
     */
    protected boolean detectRelatedObjectChanged(Object relatedObj, Object relatedObjId, String fieldName) {
        // Rules: both arguments null gives false, exactly one null gives true. A blank field name,
        // a field that isn't found, or a null field value also gives false.
        boolean answer = false;
        
        if (relatedObj != null && relatedObjId != null && fieldName != null && fieldName.trim().length() > 0) {
            Object id = null;
            Field idField = null;

            Class<?> classToEval = relatedObj.getClass();

            // Walks up the superclass chain and stops at the first class that declares the field,
            // so a subclass field shadows one of the same name in a parent.
            while (!classToEval.equals(Object.class)) {
                try {
                    idField = classToEval.getDeclaredField(fieldName);
                } catch (NoSuchFieldException nsfe) {
                    classToEval = classToEval.getSuperclass();
                }

                if (idField != null) {
                    classToEval = Object.class;
                }
            }

            if (idField != null) {
                try {
                    // Access is opened only for the read and then closed again, so the field's
                    // accessibility is left as it was found.
                    if (idField.isAccessible()) {
                        id = idField.get(relatedObj);
                    } else {
                        idField.setAccessible(true);
                        id = idField.get(relatedObj);
                        idField.setAccessible(false);
                    }
                } catch (IllegalAccessException iae) {
                    logger.error("An error occurred while attempting to get ID from object: " + classToEval.getSimpleName(), iae);
                }

                if (id != null) {
                    // Ids are compared by their string form, so a Long 5 and the String "5" count
                    // as unchanged.
                    answer = !id.toString().equals(relatedObjId.toString());
                }
            }
        } else {
            //Case where id was not set but object or vice-versa
            if (relatedObj == null && relatedObjId != null) {
                answer = true;
            } else if (relatedObj != null && relatedObjId == null) {
                answer = true;
            }
        }
        
        return answer;
    }
    
    /**
     * Returns a retrieved value of the Optional Object wrapper.<br/>
     * If the type of the retrieved value is different from the class
     * that is passed in, then a ClassCastException will be usually thown.<br/>
     * If the Optional does not have a value, then null is returned.
     * 
     * @param op
     *      The Optional object that wraps the object to retrieve.
     * @param opClass
     *      the class type of the object to retrieve.
     * @return 
     *      The retrieved object or null.
     */
    protected <O> O processOptional(Optional<O> op, Class<O> opClass) {
        // The Optional itself must not be null. An empty Optional gives null, and a value of
        // another type throws ClassCastException.
        return op.isPresent() ? opClass.cast(op.get()) : null;
    }
    
    /**
     * Returns a number from a String data format.<br/>
     * The number is found at the {@code dataIndex} number(0 based) when
     * splitting the data with the given deliminator.<br/>
     * If the number cannot be created, then null is returned.
     * 
     * @param data
     *      The data which contains the number to find.
     * @param delimeter
     *      The deliminator used to split the data into a String[].
     * @param dataIndex
     *      The index(used this to get the String value of the number from the String[]).
     * @param numberClass
     *      The number class to use(example Long.class).
     * @return 
     *      The number or null.
     */
    protected <N extends Number> N getNumberFromStringData(String data, String delimeter, Integer dataIndex, Class<N> numberClass) {
        // The delimiter is a regular expression, so "." or "|" must be escaped. Example:
        // ("A-12-B", "-", 1, Long.class) gives 12L. An index past the last piece throws
        // ArrayIndexOutOfBoundsException, which is not caught.
        final String[] dataArray = data.split(delimeter);
        final String valueStr = dataArray[dataIndex];
        N numToReturn;
        
        try {
            //Call "valueOf" static method to return a number from a string value (ex. valueOf(String))
            final Method valueOfMethod = numberClass.getDeclaredMethod("valueOf", String.class);
            if (valueOfMethod.isAccessible()) {
                numToReturn = numberClass.cast(valueOfMethod.invoke(null, valueStr));
            } else {
                valueOfMethod.setAccessible(true);
                numToReturn = numberClass.cast(valueOfMethod.invoke(null, valueStr));
                valueOfMethod.setAccessible(false);
            }
            
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.error("An exception was thrown while trying to get number from string data: " + e.getMessage(), e);
            numToReturn = null;
        }
        
        return numToReturn;
    }

    /**
     * Converts a Iterable collection to a List.<br/>
     * Returns an empty List if the Iterable is null or has no elements.
     * 
     * @param iterable
     *      The Iterable collection to convert.
     * @param containsClass
     *      The contents of the iterable collection.
     * @return 
     *      The list.
     */
    protected <T> List<T> iterableToList(Iterable<T> iterable, Class<T> containsClass) {
        // A null or empty iterable yields a new empty list, never null.
        List<T> theList = new ArrayList<>();
        
        if (iterable != null && iterable.iterator().hasNext()) {
            theList = StreamSupport.stream(iterable.spliterator(), false)
                                    .collect(Collectors.toList());
        }
        
        return theList;
    }
    
    /**
     * Gets the current HttpServletRequest.
     * 
     * @return 
     *      The current HttpServletRequest.
     */
    protected HttpServletRequest getCurrentHttpServletRequest() {
        // Throws IllegalStateException when no request is bound to the current thread, so this
        // only works while a web request is being handled.
        return ((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest();
    }
    
    private static final Logger logger = LoggerFactory.getLogger(BaseService.class);
}
