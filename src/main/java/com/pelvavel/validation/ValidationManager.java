package com.pelvavel.validation;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class ValidationManager<T extends AbstractComponentValidator>
{
  /**
   * These three lists are parallel: entry i of each belongs to the same field. Only addField
   * appends, always to all three together.
   */
  private List<JComponent> fields = new ArrayList<JComponent>();
  private List<AbstractComponentValidator> validators = new ArrayList<AbstractComponentValidator>();
  private List<ValidationResultModel> models = new ArrayList<ValidationResultModel>();

  /**
   * Adds a field and an associated validation class to this object. Returns a label newly created.  
   * 
   * @param component
   * @param validator instance of validator for this component
   * @return the label reporting the validation result of the component
   */
  public JLabel addField(JComponent component, T validator)
  {
    fields.add(component);
    validators.add(validator);
    ValidationResultModel model = new DefaultValidationResultModel();
    models.add(model);
    // Validation runs on key release only; text set by code or pasted with the mouse is checked at
    // the next key release or isValid call.
    component.addKeyListener(new ValidationKeyListener(validator, model, component));
    
    // The caller must place this label in the UI; it shows this field's model and updates with it.
    return ValidationResultViewFactory.createReportIconAndTextLabel(model);
  }

  /**
   * Returns <tt>true</tt> if all added fields are currently validated
   * and no errors or warnings exist, <tt>false</tt> otherwise
   * 
   * @return true if all added fields are valid
   */
  public boolean isValid()
  {
    // With no fields added, true is returned.
    boolean isValid = true;
    Iterator<JComponent> it = fields.iterator();
    Iterator<AbstractComponentValidator> itValidator = validators.iterator();
    Iterator<ValidationResultModel> itModel = models.iterator();

    //Validate to check for errors and warnings
    while (it.hasNext())
    {
      AbstractComponentValidator validator = itValidator.next();
      ValidationResultModel model = itModel.next();
      Object validatable = getText(it.next());
      ValidationResult result = validator.validate(validatable);

      // Is there at least one error or warning?
      model.setResult(result);
      if (result.hasErrors() || result.hasWarnings())
      {
        isValid = false;
      }
    }

    return isValid;
  }

  /**
   * Returns <tt>true</tt> if the provided component is currently valid and
   * no errors or warnings exist, <tt>false</tt> otherwise. If the 
   * component hasn't been added, <tt>true</tt> is returned.
   * 
   * @param field the component to validate
   * @return true if the component is valid
   */
  public boolean isValid(JComponent field)
  {
    Iterator<JComponent> it = fields.iterator();
    Iterator<AbstractComponentValidator> itValidator = validators.iterator();
    Iterator<ValidationResultModel> itModel = models.iterator();
    boolean isValid = true;
    
    //Validate to check for errors and warnings
    while (it.hasNext())
    {
      AbstractComponentValidator validator = itValidator.next();
      ValidationResultModel model = itModel.next();
      
      // Identity comparison; only the first matching entry is validated, and an unknown component
      // touches no model and returns true.
      if (it.next() != field)
      {
        continue;
      }
      
      Object validatable = getText(field);
      ValidationResult result = validator.validate(validatable);

      // Is there at least one error or warning?
      model.setResult(result);
      if (result.hasErrors() || result.hasWarnings())
      {
        isValid = false;
      }
      
      break;
    }

    return isValid;
  }
  
  private static String getText(JComponent field)
  {
    if (field instanceof JTextComponent)
    {
      return ((JTextComponent) field).getText();
    }

    // Non-text components yield null, which is passed to the validator as is.
    return null;
  }

  /**
   * Controls key strokes and calls validation
   */
  private class ValidationKeyListener extends KeyAdapter
  {
    // The Validator currently being used.
    private AbstractComponentValidator validator;
    // The model that will hold the validation results
    private ValidationResultModel model;
    // The Component being validated
    private JComponent field;

    /**
     * Constructor
     *
     * @param argValidator
     * @param argModel
     * @param argField
     */
    public ValidationKeyListener(AbstractComponentValidator argValidator, ValidationResultModel argModel, JComponent argField)
    {
      validator = argValidator;
      model = argModel;
      field = argField;
    }

    // Validates the field any time the user releases a key
    @Override
    public void keyReleased(KeyEvent evt)
    {
      Object validatable = getText(field);
      model.setResult(validator.validate(validatable));
    }

  }


}
