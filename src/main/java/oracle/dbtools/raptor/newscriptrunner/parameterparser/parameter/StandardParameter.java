/*
 * Describes one command parameter: its validator class, default and allowed values, nullability,
 * and whether it is required, positional or single-valued, plus its letter case and date format.
 * Instances come only from a staged fluent builder. withValidator starts it, then isPositional
 * (followed by singleValue) or isStandard must be chosen before the shared Build setters and
 * build. The getters fill gaps: case falls back to LOWER, the date format to "yyyy-MM-dd
 * HH:mm:ss", and the default value is case-converted on each read.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.AbstractValidatorService;

/*
 * Define the parameter properties
*/
public class StandardParameter{
    /**
     * PERSIST leaves text as given; getDefault converts only for UPPER and LOWER.
     */
    public enum CASE {UPPER, LOWER, PERSIST}
    private final String _defaultValue;
    private String _allowedValues;
    private final boolean _allowNull;
    private final boolean _required;
    private final boolean _positional;
    private final boolean _singleValue;
    /**
     * Holds a class rather than an instance; isBoolean judges it by its simple name.
     */
    private final Class<? extends AbstractValidatorService<?>> _validator;
    private final CASE _parmCase;
    private final String _dateFormat;

    /**
     * First stage returned by withValidator. The caller must pick positional or standard here
     * before any other setter is reachable.
     */
    public interface PositionalStep {
        PositionalDetails isPositional();
        Build isStandard();
    }
     
    /**
     * Reached only through isPositional, so a positional parameter must state whether it takes a
     * single value before other settings.
     */
    public interface PositionalDetails {
        Build singleValue(boolean b);
    }
     
    /**
     * Final stage. Setters may be called in any order or skipped; unset booleans stay false, and
     * unset strings and case stay null.
     */
    public interface Build {
        Build defaultValue(String dv);
        Build allowedValues(String av);
        Build isRequired(boolean b);
        Build allowNull(boolean b);
        Build paramCase(CASE c);
        Build dateFormat(String s);
        StandardParameter build();
    }

    /**
     * One object implements all three stages and every step returns this, so the staging limits
     * only which methods a caller sees, not the shared state.
     */
    private static class StandardParameterBuilder implements Build, PositionalDetails, PositionalStep { 
        private String defaultValue;
        private String allowedValues;
        private boolean allowNull;
        private boolean required; 
        private boolean positional; 
        private boolean singleValue;
        private final Class<? extends AbstractValidatorService<?>> validator;
        private CASE parmCase;
        private String dateFormat;
     
        public StandardParameterBuilder(Class<? extends AbstractValidatorService<?>> v) {
            this.validator = v;
        }         
     
        @Override
        public Build allowedValues(String av) {
            this.allowedValues = av;
            return this;
        }  
        @Override
        public Build allowNull(boolean b) {
            this.allowNull = b;
            return this;
        }
        @Override
        public StandardParameter build() {
            return new StandardParameter(this);
        }
        @Override
        public Build defaultValue(String dv) {
            this.defaultValue = dv;
            return this;
        }        
        @Override
        public PositionalDetails isPositional() {
            this.positional = true;
            return this;
        }
        @Override
        public Build isRequired(boolean b) {
            this.required = b;
            return this;
        } 
        /**
         * A standard parameter is always single-valued; Build has no singleValue method, so this
         * cannot be changed later in the chain.
         */
        @Override
        public Build isStandard() {
            this.positional = false;
            this.singleValue = true;
            return this;
        } 
        @Override
        public Build singleValue(boolean b) {
            this.singleValue = b;
            return this;
        }
        @Override
        public Build paramCase(CASE c) {
            this.parmCase = c;
            return this;
        }
        @Override
        public Build dateFormat(String s) {
            this.dateFormat = s;
            return this;
        }        
    }

    /**
     * Copies every builder field into this object and keeps no reference to the builder.
     */
    private StandardParameter(StandardParameterBuilder builder) {
        this._allowedValues = builder.allowedValues;
        this._defaultValue = builder.defaultValue;
        this._allowedValues = builder.allowedValues;        
        this._allowNull = builder.allowNull; 
        this._required = builder.required; 
        this._positional = builder.positional;
        this._singleValue = builder.singleValue;
        this._validator = builder.validator;
        this._parmCase = builder.parmCase;
        this._dateFormat = builder.dateFormat;
    }

    /*
     * Pass in validator to trigger fluent interface. Returns the PositionalStep Interface.
     * e.g. 
     * StandardParameter p = StandardParameter.withValidator(ToggleValidator.class)
     * .isStandard()
     * .isRequired(false)
     * .allowNull(false)
     * .defaultValue(toggleOnEror.toString())
     * .build();
     * 
     * This sets up a "standard" parameter
     */
    public static PositionalStep withValidator(Class<? extends AbstractValidatorService<?>> v){
        // Each call creates a fresh builder, so no state is shared between parameters.
        return new StandardParameterBuilder(v);
    }
 
    /*
     * Get allowed values 
     */
    public String getAllowed(){
        return _allowedValues;
    }

    /*
     * Get default value
     */
    public String getDefault(){
        // A null default stays null whatever the case setting.
        if (_defaultValue == null) {
            return _defaultValue;
        }
        // Uses the default locale. With case unset, getCase returns LOWER, so a default of "On"
        // reads as "on"; with UPPER it reads as "ON".
        if(getCase() == CASE.LOWER) {
            return _defaultValue.toLowerCase();
        }
        else if(getCase() == CASE.UPPER) {
            return _defaultValue.toUpperCase();
        }
        else {
            return _defaultValue;
        }
    }

    /* 
     * Is single value (i.e. no opening paranthesys expected next)
     * Is always true for Standard parm
     * Is false or true for positional paramaters. 
     */
    public boolean singleValue(){
        return _singleValue;
    }

    /*
     * Get validator class
     */
    public Class<?> getValidator(){
        return _validator;
    }

    /*
     * Get case (upper, lower or persist), lower if not set
     */
    public CASE getCase(){
        if (_parmCase == null){
            return CASE.LOWER;
        }
        else {
            return _parmCase;
        }
    }

    /*
     * Get date format (if date)
     */
    public String getDateFormat(){
        // The fallback pattern is returned whenever none was set, whatever the validator.
        if (_dateFormat == null) {
            return "yyyy-MM-dd HH:mm:ss";
            }
        else {
            return _dateFormat;
            }
        }
 
    public boolean isBoolean(){
        // Class.toString gives "class a.b.BooleanValidator", so the text after the last dot is the
        // simple name. A validator with that name in any package matches.
        if (getValidator().toString().substring(getValidator().toString().lastIndexOf(".") + 1).equals("BooleanValidator")) {
            return true;
            }
        else {
            return false;
            }
        }
    /*
     * Can parameter be nullable
     */
    public boolean isNullable(){
        return _allowNull;
    }

    /*
     * Is parameter position specific
     */
    public boolean isPositional(){
        return _positional;
    }

    /*
     * Is parameter mandatory
     */
    public boolean isRequired(){
        return _required;
    }

    /*
     * Is parameter mandatory as String
     */
    public String isRequiredString(){
        // String.valueOf(boolean) never returns null, so this always yields "true" or "false", the
        // strings SortMap compares.
        return (String.valueOf(_required) == null ? "false" : String.valueOf(_required));
    }

}
