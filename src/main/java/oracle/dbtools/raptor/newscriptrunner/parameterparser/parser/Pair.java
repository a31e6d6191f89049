/*
 * Holder with final fields that validateCommandParameter uses to return a parameter name with its
 * final value.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.parser;

class Pair<T1,T2> {
    private final T1 key;
    private final T2 value;
    
    public Pair(T1 first, T2 second) {
        this.key = first;
        this.value = second;
    }
    
    public T1 getKey() {
        return this.key;
    }
    public T2 getValue() {
        return this.value;
    }
}
