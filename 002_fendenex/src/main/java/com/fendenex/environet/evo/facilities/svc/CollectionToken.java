package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CollectionToken {
	
	public static final int INVALID = 0;
	public static final int OPERATION = 1;
	public static final int GROUPING = 2;
	public static final int NUMBER = 3;
	public static final int NAME = 4;
	public static final int FUNCTION = 5;
	public static final int BOOL = 6;
	private static final int SEPARATOR = 7;
	public static final int STRING = 8;
	public static final int UUID = 9;

    public static final int OPERATION_ADD = 11;
    public static final int OPERATION_SUBTRACT = 12;
    public static final int OPERATION_MULTIPLY = 13;
    public static final int OPERATION_DIVIDE = 14;
    public static final int OPERATION_POWER = 15;
    public static final int OPERATION_AND = 16;
    public static final int OPERATION_OR = 17;
    private static final int OPERATION_NOT = 18;
    
    static final int GROUPING_LEFT = 21;
    public static final int GROUPING_CENTER = 22;
    static final int GROUPING_RIGHT = 23;
    
    public static final int FUNCTION_SUM = 31;
    public static final int FUNCTION_PRODUCT = 32;
    public static final int FUNCTION_MIN = 33;
    public static final int FUNCTION_MAX = 34;
    public static final int FUNCTION_AVERAGE = 35;
    public static final int FUNCTION_COUNT = 36;
    public static final int FUNCTION_FACETLIST = 37;
    public static final int FUNCTION_AND = 38;
    public static final int FUNCTION_OR = 39;
    private static final int FUNCTION_NOT = 40;
    public static final int FUNCTION_CONCAT = 41;
    public static final int FUNCTION_PREVIOUS_VALUE = 42;
    public static final int FUNCTION_DELTA_TIME = 43;
    public static final int FUNCTION_NET_CONSUMPTION = 44;

    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";
    
    private static final char OPERATION_ADD_CHAR = '+';
    static final char OPERATION_SUBTRACT_CHAR = '-';
    private static final char OPERATION_MULTIPLY_CHAR = '*';
    static final char OPERATION_DIVIDE_CHAR = '/';
    static final char OPERATION_POWER_CHAR = '^';
    private static final char OPERATION_AND_CHAR = '&';
    private static final char OPERATION_OR_CHAR = '|';
    private static final char OPERATION_NOT_CHAR = '!';
    
    static final char GROUPING_LEFT_CHAR = '(';
    static final char GROUPING_RIGHT_CHAR = ')';

    public static final char POINT_REFERENCE_START_CHAR = '{';
    public static final char POINT_REFERENCE_END_CHAR = '}';

    static final String FUNCTION_SUM_STRING = "sum";
    static final String FUNCTION_PRODUCT_STRING = "product";
    static final String FUNCTION_MIN_STRING = "min";
    static final String FUNCTION_MAX_STRING = "max";
    static final String FUNCTION_AVERAGE_STRING = "average";
    private static final String FUNCTION_COUNT_STRING = "count";
    private static final String FUNCTION_FACETLIST_STRING = "facetList";
    private static final String FUNCTION_AND_STRING = "and";
    private static final String FUNCTION_OR_STRING = "or";
    private static final String FUNCTION_NOT_STRING = "not";
    private static final String FUNCTION_CONCAT_STRING = "concat";
    static final String FUNCTION_PREVIOUS_VALUE_STRING = "previousValue";
    static final String FUNCTION_DELTA_TIME_STRING = "deltaTime";
    public static final String FUNCTION_NET_CONSUMPTION_STRING = "netConsumption";
    
    static final char SEPARATOR_CHAR = ',';

    private static final Map<Integer,Character> OPERATIONS_MAP = new HashMap<Integer,Character>();

    static {
        OPERATIONS_MAP.put(CollectionToken.OPERATION_ADD, OPERATION_ADD_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_SUBTRACT, OPERATION_SUBTRACT_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_MULTIPLY, OPERATION_MULTIPLY_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_DIVIDE, OPERATION_DIVIDE_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_POWER, OPERATION_POWER_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_AND, OPERATION_AND_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_OR, OPERATION_OR_CHAR);
        OPERATIONS_MAP.put(CollectionToken.OPERATION_NOT, OPERATION_NOT_CHAR);
    }

    private static final Map<Integer,String> FUNCTIONS_MAP;

    static {
        FUNCTIONS_MAP = new HashMap<Integer,String>();
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_SUM, FUNCTION_SUM_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_PRODUCT, FUNCTION_PRODUCT_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_MIN, FUNCTION_MIN_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_MAX, FUNCTION_MAX_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_AVERAGE, FUNCTION_AVERAGE_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_COUNT, FUNCTION_COUNT_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_FACETLIST, FUNCTION_FACETLIST_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_AND, FUNCTION_AND_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_OR, FUNCTION_OR_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_NOT, FUNCTION_NOT_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_CONCAT, FUNCTION_CONCAT_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_PREVIOUS_VALUE, FUNCTION_PREVIOUS_VALUE_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_DELTA_TIME, FUNCTION_DELTA_TIME_STRING.toLowerCase());
        FUNCTIONS_MAP.put(CollectionToken.FUNCTION_NET_CONSUMPTION, FUNCTION_NET_CONSUMPTION_STRING.toLowerCase());
    }
	
	public int tokenType = 0;
    public int getTokenType() { return tokenType; }
    public int tokenSubType = 0;
    public int getTokenSubType() { return tokenSubType; }
    public String name = null;
    public String getName() { return name; }
    double value = Double.NaN;
    public double getValue() { return value; }
    boolean bvalue = false;
    public boolean getBvalue() { return bvalue; }
    
    private CollectionToken(int tokenType, int tokenSubType, String name, double value, boolean bvalue) {
        this.tokenType = tokenType;
        this.tokenSubType = tokenSubType;
        this.name = name;
        this.value = value;
        this.bvalue = bvalue;
    }
    
    public CollectionToken(int tokenType) {
        this(tokenType,0,null,Double.NaN,false);
    }

    public CollectionToken(int tokenType, double value) {
        this(tokenType,0,null,value,false);
    }

    public CollectionToken(int tokenType, boolean bvalue) {
        this(tokenType,0,null,Double.NaN,bvalue);
    }

    public CollectionToken(int tokenType, String name) {
        this(tokenType,0,name,Double.NaN,false);
    }

    public CollectionToken(int tokenType, int tokenSubType) {
        this(tokenType,tokenSubType,null,Double.NaN,false);
    }

    public CollectionToken(int tokenType, int tokenSubType, String name) {
        this(tokenType,tokenSubType,name,Double.NaN,false);
    }
    
    public static char getSeparatorChar() {
        return SEPARATOR_CHAR;
    }
    
    public static int separator(char c) {
    	if (c == SEPARATOR_CHAR) {
    		return SEPARATOR;
    	}
    	
    	return INVALID;
    }
    
    private static char operationChar(int subType) {
        char result = '\u0000';
        if(OPERATIONS_MAP.containsKey(subType)) {
            result = OPERATIONS_MAP.get(subType);
        }
        return result;
    }
    
    public static int operation(char opChar) {
        int result = INVALID;
        
        if(OPERATIONS_MAP.containsValue(opChar)) {
            for(Map.Entry<Integer,Character> operation : OPERATIONS_MAP.entrySet()) {
                if(opChar == operation.getValue()) {
                    result = operation.getKey();
                    break;
                }
            }
        }
        return result;
    }
    
    private static char groupingChar(int subType) {
        
    	switch(subType) {
    	case GROUPING_LEFT:
    		return GROUPING_LEFT_CHAR;
    	case GROUPING_RIGHT:
    		return GROUPING_RIGHT_CHAR;
        default:
            return '\u0000';
    	}
    }

    public static int grouping(char c) {
    	if (c == GROUPING_LEFT_CHAR) {
    		return GROUPING_LEFT;
    	}
    	else if (c == GROUPING_RIGHT_CHAR) {
    		return GROUPING_RIGHT;
    	}
    	
    	return INVALID;
    }
    
    public static CollectionToken function(String name) {
    	CollectionToken result = null;
        if(FUNCTIONS_MAP.containsValue(name.toLowerCase())) {
            for(Map.Entry<Integer,String> function : FUNCTIONS_MAP.entrySet()) {
                if(function.getValue().equalsIgnoreCase(name)) {
                    result = new CollectionToken(CollectionToken.FUNCTION, function.getKey());
                    break;
                }
            }
        }
    	return result;
    }

    public static String createFunctionReference(String function, String... arguments) {
        return function + CollectionToken.GROUPING_LEFT_CHAR + StringUtils.join(arguments, getSeparatorChar(), true) + GROUPING_RIGHT_CHAR;
    }

    public static String createPointReference(String pointId) {
        return CollectionToken.POINT_REFERENCE_START_CHAR + pointId + POINT_REFERENCE_END_CHAR;
    }

    private static String functionString(int subType) {
    	String result = null;
        if(FUNCTIONS_MAP.containsKey(subType)){
            result = FUNCTIONS_MAP.get(subType);
        }
        return result;
    }
    
    public static CollectionToken logical(String name) {
    	if (name.equalsIgnoreCase(BOOLEAN_TRUE))
    		return new CollectionToken(CollectionToken.BOOL, true);
    	
    	if (name.equalsIgnoreCase(BOOLEAN_FALSE))
    		return new CollectionToken(CollectionToken.BOOL, false);
    	
    	return null;
    }

    @Override
    public String toString() {
    	switch(tokenType) {
    	case INVALID:
    		return "<invalid>";
    	
    	case OPERATION:
    		return "Operation: " + operationChar(tokenSubType);
    		
    	case GROUPING: {
            if (tokenSubType == GROUPING_CENTER) {
    	        return "Group: " + name;
            } else {
                return Character.toString(groupingChar(tokenSubType));
            }
    	}
    		
    	case NUMBER:
    		return "Number: " + value;
    		
    	case NAME:
    		return "Name: " + name;

        case UUID:
            return "UUID: " + name;
    		
    	case FUNCTION:
    		return "Function: " + functionString(tokenSubType);
    		
    	default:
    		// Unknown token
    		return "<unknown>";
    	}
    }
	


}
