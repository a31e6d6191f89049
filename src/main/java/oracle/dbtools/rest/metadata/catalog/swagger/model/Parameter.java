/*
 * Describes one parameter for Swagger output using public mutable fields. Equality compares name,
 * bindName, sourceType, accessMethod and paramType, while ordering uses name alone. deepCopy
 * builds a fresh instance by assigning values one by one.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

/**
 * Represents a parameter
 */
public class Parameter implements Comparable<Parameter>{
  public boolean implicit = false;
  public boolean jsonSchema = false;
  public String name;
  public String bindName;
  public String sourceType;
  public String accessMethod;
  public String paramType;
  public String comments;
  public String pattern;
  public Integer primaryKeyOrder = 0;
  public boolean isAutoREST =false;
  public Integer order=0;
  @Override
  public String toString(){
    // Prints only five identifying fields; comments, pattern, flags and order are left out.
    StringBuilder b = new StringBuilder();
    b.append("name: ");
    b.append(name);
    b.append(" bindName: ");
    b.append(bindName);
    b.append(" sourceType: ");
    b.append(sourceType);
    b.append(" accesMethod: ");
    b.append(accessMethod);
    b.append(" paramType: ");
    b.append(paramType);
    
    return b.toString();
  }
  
  @Override
  public boolean equals(Object o){
    if(null == o || !(o instanceof Parameter)){
      return false;
    }
    if((o instanceof Parameter)){
        Parameter other = (Parameter)o;
        //Handle null here
        Boolean paramTypeEquals = false;
        // paramType may be null: two nulls count as equal, and a null on one side only counts as
        // unequal.
        paramTypeEquals = paramType == null && other.paramType == null || paramType != null && paramType.equals(other.paramType);
        // The other four fields are dereferenced on this instance, so they must be non-null here
        // or a NullPointerException results.
        if(name.equals(other.name) &&
            bindName.equals(other.bindName)  &&
            sourceType.equals(other.sourceType) && 
            accessMethod.equals(other.accessMethod) &&
            paramTypeEquals){
          return true;
        }
        return false;
    }
    return false;
  }

  @Override
  public int compareTo(Parameter o) {
    // Orders by name alone, so parameters sharing a name compare as 0 even when equals returns
    // false. Both names must be non-null.
    return name.compareTo(o.name);
  }

  public Parameter deepCopy() {
    // The copy shares the same String and Integer objects, which are immutable, so later changes
    // to either parameter's fields do not affect the other.
    Parameter newParameter = new Parameter();
    newParameter.comments = comments;
    newParameter.accessMethod = accessMethod;
    newParameter.bindName = bindName;
    newParameter.implicit = implicit;
    newParameter.isAutoREST = isAutoREST;
    newParameter.name = name;
    newParameter.order = order;
    newParameter.paramType = paramType;
    newParameter.pattern = pattern;
    newParameter.sourceType = sourceType;
    newParameter.primaryKeyOrder = primaryKeyOrder;

    return newParameter;
  }
  
}
