package com.pelvavel.validation;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.util.List;

public abstract class AbstractComponentValidator implements Validator{

  @Override
  public ValidationResult validate(Object fieldValue)
  {
    ValidationResult result = new ValidationResult();
    
    // A non-String value throws ClassCastException; null reaches the subclass unchanged, so
    // subclasses must accept it.
    List<String> messages = validate((String)fieldValue);
                                  
    for (String message : messages)
    {
      // Every message becomes an error, never a warning.
      result.addError(message);
    }
   
    return result;
  }

  /**
   * Specify this method in a subclass to validate a string field
   *
   * @param fieldValue the field value to validate
   * @return a list of error messages, an empty list means no error
   */
  protected abstract List<String> validate(String fieldValue);
}
