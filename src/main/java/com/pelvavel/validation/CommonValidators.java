package com.pelvavel.validation;

import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.ApplicationResourcesBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonValidators
{

  /**
   * Creates a validator that returns an error message if the provided filename is empty
   * @return the abstract component validator
   */
  public static AbstractComponentValidator getEmptyFilenameValidator()
  {
    // A new validator per call, so fields never share an instance.
    return new AbstractComponentValidator()
    {
      @Override
      public List<String> validate(String fieldValue)
      {
        // Success returns a new empty list; failure returns a fixed-size list holding one error
        // message.
        return ValidationUtils.hasMinimumLength(fieldValue, 1) 
                 ? new ArrayList<String>() 
                 : Arrays.asList(new String[] 
              {ApplicationResourcesBundle.getText("validation.msg.error.fields.empty")});
      }
    };
  }
  
  
}
