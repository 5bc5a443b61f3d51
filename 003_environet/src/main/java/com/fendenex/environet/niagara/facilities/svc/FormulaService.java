/*
 * Evaluates collection formulas against the values the station's points have at the moment of the
 * call. It does this either once, for a caller who wants to see the result, or for every derived
 * point, whose result is written to its out slot and published. Both paths build an Evaluation, a
 * recursive-descent reader that pulls tokens from CollectionFormulaParser one precedence level at
 * a time and returns a Double, Boolean or String. Parenthesised groups and function arguments are
 * read again by a fresh parser over their own text, while every error quotes the whole formula.
 * Derived points are worked out while ComponentService.TREE_LOCK is held.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.svc.CollectionFormulaParser;
import com.fendenex.environet.evo.facilities.svc.CollectionToken;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Evaluates a collection formula once, over the values the station's points have now. A point is
 * referred to by its web application id ({uuid}, any point of the station) or by its name
 * ({name}, a point of the collection's component). Numbers, true/false and quoted text are
 * values; + - * / ^ work on numbers, &amp; | ! on booleans, and the functions sum, product, min,
 * max, average, count, and, or, not and concat on their arguments. The functions that work on
 * earlier polls or on facets (previousValue, deltaTime, netConsumption, facetList) cannot be
 * tested once.
 */
public class FormulaService
{
    /**
     * Subtype numbers of the '!' operator and of the not function, taken from tokens
     * CollectionToken builds, so they can be compared with getTokenSubType in the same way as the
     * named constants.
     */
    private static final int OPERATION_NOT = CollectionToken.operation('!');
    private static final int FUNCTION_NOT = CollectionToken.function("not").getTokenSubType();

    /**
     * @param componentId the id of the collection whose component gives the context
     * @param formula     the formula
     * @param formulaType the name of the PointType the value is given in
     * @param precision   the number of decimals of a numeric value
     * @return the value of the formula
     */
    public FormulaTestResultDto testFormula(String componentId, String formula, String formulaType, int precision)
    {
        // The collection is found through the uuid of a BDeviceData, and its parent component is
        // what {name} references resolve against.
        BComponent component = findComponent(componentId);
        if (component == null)
        {
            throw new EntityNotFoundException("A component with the id '" + componentId + "' was not found.");
        }
        // The formula serves both as the text to read and as the error context. A bad reference or
        // bad syntax leaves as an InvalidParameterException before any result object exists.
        Object value = new Evaluation(formula, component).evaluate(formula);

        FormulaTestResultDto result = new FormulaTestResultDto();
        // No type means a numeric result. A name that is not a PointType constant makes valueOf
        // throw IllegalArgumentException.
        PointType type = formulaType == null ? PointType.NUMERIC : PointType.valueOf(formulaType);
        if (type == PointType.BOOLEAN)
        {
            // A text result becomes a boolean through Boolean.parseBoolean, so only "true" in any
            // case gives true. A number is true when it is not zero.
            result.setValue(String.valueOf(toBoolean(value)));
        }
        else if (type == PointType.STRING && value instanceof String)
        {
            // A STRING result that evaluated to a number or a boolean is not taken here; it falls
            // through to the numeric formatting below.
            result.setValue((String) value);
        }
        else
        {
            try
            {
                // Locale.ROOT keeps the decimal mark a dot. Precision 2 turns 3.14159 into "3.14",
                // a negative precision counts as 0 and gives "3", and true at precision 2 gives
                // "1.00".
                result.setValue(String.format(Locale.ROOT, "%." + Math.max(precision, 0) + "f", toNumber(value)));
            }
            catch (NumberFormatException e)
            {
                // text that is not a number, given as a number
                throw new InvalidParameterException(MessageKeys.COLLECTION_INVALID_FORMULA, formula);
            }
        }
        return result;
    }

    /**
     * Works out the value of every derived point of the station: its formula evaluated as the
     * formula test does, over the values its input points have now, written to the point and
     * published. As derived points can be inputs of others, they are worked out again while a
     * published value changes (at most once more per derived point). A formula that cannot be
     * evaluated now (an input without a value, a function of earlier polls) leaves its point as
     * it is, as does a point that is not valid (disabled).
     */
    public void updateDerivedPoints()
    {
        // The scan, every evaluation and every publish happen while ComponentService.TREE_LOCK is
        // held.
        synchronized (ComponentService.TREE_LOCK)
        {
            List<BControlPoint> derivedPoints = new ArrayList<>();
            for (BControlPoint point : EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BControlPoint.class))
            {
                // Only points that carry a formula string and a StatExt are derived. The StatExt
                // is needed later to publish the value and compare it.
                if (point.get(PointService.DERIVED_FORMULA_KEY) instanceof BString && point.get(Environet.STAT_EXT_KEY) instanceof BStatExt)
                {
                    derivedPoints.add(point);
                }
            }
            boolean changed = true;
            // Passes stop after the first one that changes nothing, and there are never more than
            // one more than the number of derived points, so formulas that feed each other in a
            // loop still end. For example, A reads B and B reads C, listed A, B, C: pass 0 uses
            // stale inputs, pass 1 carries C's change into B, pass 2 carries B's change into A,
            // and pass 3 confirms that nothing changed.
            for (int pass = 0; changed && pass <= derivedPoints.size(); pass++)
            {
                changed = false;
                for (BControlPoint point : derivedPoints)
                {
                    // |= rather than || so that every point is updated in each pass, not only
                    // those before the first change.
                    changed |= updateDerivedPoint(point);
                }
            }
        }
    }

    /**
     * @return whether the point's published value changed
     */
    private static boolean updateDerivedPoint(BControlPoint point)
    {
        // The caller only passes points whose formula slot is a BString.
        String formula = point.get(PointService.DERIVED_FORMULA_KEY).toString();
        BStatusValue out = PointUtils.getOut(point);
        // An out value that is missing or whose status is not valid is left untouched and counts
        // as no change.
        if (out == null || !out.getStatus().isValid())
        {
            return false;
        }
        try
        {
            // {name} references resolve against the device found for this point.
            Object value = new Evaluation(formula, EnvironetUtils.getDeviceForComponentManually(point)).evaluate(formula);
            if (out instanceof BStatusNumeric)
            {
                ((BStatusNumeric) out).setValue(toNumber(value));
            }
            else if (out instanceof BStatusBoolean)
            {
                out.setBoolean(BStatusBoolean.value, toBoolean(value), null);
            }
            else if (out instanceof BStatusString)
            {
                out.setString(BStatusString.value, String.valueOf(value), null);
            }
            else
            {
                // Other kinds of status value, such as an enum out, are not written and report no
                // change.
                return false;
            }
        }
        catch (InvalidParameterException | NumberFormatException e)
        {
            // A formula that cannot be evaluated now leaves the point as it is and reports no
            // change, so one bad formula does not stop the rest. Examples are an input without a
            // valid value or a call to previousValue.
            return false;
        }
        BStatExt statExt = (BStatExt) point.get(Environet.STAT_EXT_KEY);
        // The live value is read before and after publishing. A different string means the point
        // changed, which is what makes updateDerivedPoints run another pass.
        String published = statExt.getLiveValue();
        statExt.publishValue();
        return !published.equals(statExt.getLiveValue());
    }

    /**
     * The component whose DeviceData carries the id.
     */
    private static BComponent findComponent(String componentId)
    {
        // The first BDeviceData anywhere under the station with the uuid is used; the result is
        // null when none has it.
        for (BDeviceData deviceData : EnvironetUtils.findComponents(Sys.getStation(), BDeviceData.class))
        {
            if (componentId.equals(deviceData.getUuid()))
            {
                return deviceData.getParentComponent();
            }
        }
        return null;
    }

    private static double toNumber(Object value)
    {
        // Booleans count as 1 and 0, so true + true is 2. Text is trimmed and parsed, so " 2.5 "
        // is 2.5 and "abc" throws NumberFormatException. Any other object is cast to Double.
        if (value instanceof Boolean)
        {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String)
        {
            return Double.parseDouble(((String) value).trim());
        }
        return (Double) value;
    }

    private static boolean toBoolean(Object value)
    {
        // Text is true only when it reads "true", ignoring case and surrounding blanks. So the
        // text "1" is false, while the number 1 is true.
        if (value instanceof String)
        {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return value instanceof Boolean ? (Boolean) value : toNumber(value) != 0;
    }

    /**
     * One evaluation: operators by precedence (lowest first: |, &amp;, + -, * /, the signs - and
     * !, ^), each part of the formula read with the project's formula parser.
     */
    private static final class Evaluation
    {
        /**
         * formula is the whole formula, quoted by every error even while a nested group or
         * argument is being read. component is where {name} references are looked up.
         */
        private final String formula;
        private final BComponent component;

        private Evaluation(String formula, BComponent component)
        {
            this.formula = formula;
            this.component = component;
        }

        private Object evaluate(String expression)
        {
            // Each call reads one expression with its own parser: the whole formula, a
            // parenthesised group or one function argument.
            CollectionFormulaParser parser = new CollectionFormulaParser(expression);
            Object value;
            try
            {
                value = or(parser);
                // Tokens left over after a complete expression, as in "1 2", make the formula
                // invalid.
                if (parser.peekNextToken() != null)
                {
                    throw invalid();
                }
            }
            catch (NumberFormatException | ClassCastException e)
            {
                // Parse and cast failures from number conversion become the same invalid-formula
                // error. InvalidParameterExceptions raised for references pass through with their
                // own message.
                throw invalid();
            }
            return value;
        }

        private Object or(CollectionFormulaParser parser)
        {
            Object value = and(parser);
            while (isOperation(parser, CollectionToken.OPERATION_OR))
            {
                parser.getNextToken();
                // The right side is always read, even when the left already decides the result,
                // because its tokens must be consumed. So a reference without a value on either
                // side fails the formula. Any value counts as a boolean here, and the result is a
                // Boolean.
                boolean right = toBoolean(and(parser));
                value = toBoolean(value) || right;
            }
            return value;
        }

        private Object and(CollectionFormulaParser parser)
        {
            Object value = sum(parser);
            while (isOperation(parser, CollectionToken.OPERATION_AND))
            {
                parser.getNextToken();
                boolean right = toBoolean(sum(parser));
                value = toBoolean(value) && right;
            }
            return value;
        }

        private Object sum(CollectionFormulaParser parser)
        {
            Object value = product(parser);
            while (isOperation(parser, CollectionToken.OPERATION_ADD) || isOperation(parser, CollectionToken.OPERATION_SUBTRACT))
            {
                // The operator token is consumed here and its subtype chooses add or subtract.
                // Operators at one level apply left to right, so 8 - 3 - 2 is 3.
                boolean add = parser.getNextToken().getTokenSubType() == CollectionToken.OPERATION_ADD;
                double right = toNumber(product(parser));
                value = add ? toNumber(value) + right : toNumber(value) - right;
            }
            return value;
        }

        private Object product(CollectionFormulaParser parser)
        {
            Object value = unary(parser);
            while (isOperation(parser, CollectionToken.OPERATION_MULTIPLY) || isOperation(parser, CollectionToken.OPERATION_DIVIDE))
            {
                boolean multiply = parser.getNextToken().getTokenSubType() == CollectionToken.OPERATION_MULTIPLY;
                double right = toNumber(unary(parser));
                // Division is done in doubles, so dividing by zero gives Infinity or NaN rather
                // than an error.
                value = multiply ? toNumber(value) * right : toNumber(value) / right;
            }
            return value;
        }

        private Object unary(CollectionFormulaParser parser)
        {
            // Signs bind less tightly than ^, so -2^2 reads as -(2^2) = -4. Signs can also repeat,
            // as in --3.
            if (isOperation(parser, CollectionToken.OPERATION_SUBTRACT))
            {
                parser.getNextToken();
                return -toNumber(unary(parser));
            }
            if (isOperation(parser, OPERATION_NOT))
            {
                parser.getNextToken();
                return !toBoolean(unary(parser));
            }
            return power(parser);
        }

        private Object power(CollectionFormulaParser parser)
        {
            Object value = operand(parser);
            if (isOperation(parser, CollectionToken.OPERATION_POWER))
            {
                parser.getNextToken();
                // The exponent is read through unary, so powers group to the right and the
                // exponent may carry a sign: 2^3^2 is 2^9 = 512, and 2^-1 is 0.5.
                value = Math.pow(toNumber(value), toNumber(unary(parser)));
            }
            return value;
        }

        private Object operand(CollectionFormulaParser parser)
        {
            // A missing operand, as at the end of "1 +", makes the formula invalid.
            CollectionToken token = parser.getNextToken();
            if (token == null)
            {
                throw invalid();
            }
            switch (token.getTokenType())
            {
                case CollectionToken.NUMBER:
                    return token.getValue();
                case CollectionToken.BOOL:
                    return token.getBvalue();
                case CollectionToken.STRING:
                    return token.getName();
                case CollectionToken.UUID:
                    // {uuid} searches the whole station, while {name} searches only the points of
                    // this evaluation's component. Both give the point's current value or fail
                    // with the reference in the message.
                    return getPointValue(findPointById(token.getName()), token.getName());
                case CollectionToken.NAME:
                    return getPointValue(findPointByName(token.getName()), token.getName());
                case CollectionToken.GROUPING:
                    // A parenthesised group carries its inner text, which is read as a whole
                    // expression.
                    return evaluate(token.getName());
                case CollectionToken.FUNCTION:
                    // A function name must be followed straight away by its parenthesised argument
                    // list.
                    CollectionToken arguments = parser.getNextToken();
                    if (arguments == null || arguments.getTokenType() != CollectionToken.GROUPING)
                    {
                        throw invalid();
                    }
                    return function(token.getTokenSubType(), arguments.getName());
                default:
                    throw invalid();
            }
        }

        private Object function(int function, String arguments)
        {
            switch (function)
            {
                case CollectionToken.FUNCTION_PREVIOUS_VALUE:
                case CollectionToken.FUNCTION_DELTA_TIME:
                case CollectionToken.FUNCTION_NET_CONSUMPTION:
                case CollectionToken.FUNCTION_FACETLIST:
                    // Functions of earlier polls or facets have no meaning for a single
                    // evaluation. They are rejected with their own message key before any argument
                    // is read.
                    throw new InvalidParameterException(MessageKeys.COLLECTION_FORMULA_TEST_UNSUPPORTED_FUNCTION, formula);
                default:
                    break;
            }
            List<Object> values = new ArrayList<>();
            // Every argument is read and evaluated as a whole expression, even for count, so an
            // argument that references a point without a value fails the formula.
            for (String argument : CollectionFormulaParser.paramSplit(arguments))
            {
                values.add(evaluate(argument));
            }
            if (function == CollectionToken.FUNCTION_COUNT)
            {
                // count(1, 2, 3) gives 3.0, a Double like every number here.
                return (double) values.size();
            }
            if (function == CollectionToken.FUNCTION_CONCAT)
            {
                StringBuilder text = new StringBuilder();
                // Values are appended as their Java text, so numbers show as doubles: concat("n",
                // count(1, 2)) gives "n2.0".
                values.forEach(text::append);
                return text.toString();
            }
            // not negates the and of all its arguments, so not(true, false) is true. With no
            // arguments, and is true and not is false.
            if (function == CollectionToken.FUNCTION_AND || function == FUNCTION_NOT)
            {
                boolean all = values.stream().allMatch(FormulaService::toBoolean);
                return function == FUNCTION_NOT ? !all : all;
            }
            if (function == CollectionToken.FUNCTION_OR)
            {
                // or is true when any argument is true; with no arguments it is false.
                return values.stream().anyMatch(FormulaService::toBoolean);
            }
            // The numeric functions need at least one argument to start from.
            if (values.isEmpty())
            {
                throw invalid();
            }
            // The first argument seeds the result and the rest fold into it. Sum and average add,
            // so average(2, 4, 9) is 15 / 3 = 5.
            double result = toNumber(values.get(0));
            for (Object value : values.subList(1, values.size()))
            {
                double number = toNumber(value);
                if (function == CollectionToken.FUNCTION_PRODUCT)
                {
                    result *= number;
                }
                else if (function == CollectionToken.FUNCTION_MIN)
                {
                    result = Math.min(result, number);
                }
                else if (function == CollectionToken.FUNCTION_MAX)
                {
                    result = Math.max(result, number);
                }
                else
                {
                    result += number;
                }
            }
            return function == CollectionToken.FUNCTION_AVERAGE ? result / values.size() : result;
        }

        private BControlPoint findPointById(String pointId)
        {
            for (BStatExt statExt : EnvironetUtils.findComponents(Sys.getStation(), BStatExt.class))
            {
                // The first StatExt with the uuid that has a parent point gives that point.
                if (pointId.equals(statExt.getUuid()) && statExt.getParentPoint() != null)
                {
                    return statExt.getParentPoint();
                }
            }
            return null;
        }

        private BControlPoint findPointByName(String name)
        {
            for (BControlPoint point : EnvironetUtils.getDevicePoints(component))
            {
                // Names are compared with the display name exactly, case included, and the first
                // point found is used.
                if (name.equals(point.getDisplayName(null)))
                {
                    return point;
                }
            }
            return null;
        }

        /**
         * The point's value: a number (enums by ordinal), a boolean or text.
         */
        private Object getPointValue(BControlPoint point, String reference)
        {
            if (point == null)
            {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, reference);
            }
            BStatusValue out = PointUtils.getOut(point);
            // A point whose out is missing or not valid has no usable value. The formula test
            // reports this, and derived point updates treat it as a formula that cannot be
            // evaluated now.
            if (out == null || !out.getStatus().isValid())
            {
                throw new InvalidParameterException(MessageKeys.COLLECTION_FORMULA_TEST_NO_VALUE, reference);
            }
            if (out instanceof BStatusNumeric)
            {
                return ((BStatusNumeric) out).getNumeric();
            }
            if (out instanceof BStatusBoolean)
            {
                return ((BStatusBoolean) out).getBoolean();
            }
            if (out instanceof BStatusEnum)
            {
                // An enum becomes the number of its ordinal so it can take part in arithmetic.
                return (double) ((BStatusEnum) out).getEnum().getOrdinal();
            }
            if (out instanceof BStatusString)
            {
                return ((BStatusString) out).getValue();
            }
            // Any other kind of status value is used as the text of its value.
            BValue value = out.getValueValue();
            if (value == null)
            {
                throw new InvalidParameterException(MessageKeys.COLLECTION_FORMULA_TEST_NO_VALUE, reference);
            }
            return value.toString();
        }

        private boolean isOperation(CollectionFormulaParser parser, int operation)
        {
            CollectionToken token = parser.peekNextToken();
            // This method only peeks, so the caller still has to consume the operator token.
            return token != null && token.getTokenType() == CollectionToken.OPERATION && token.getTokenSubType() == operation;
        }

        private InvalidParameterException invalid()
        {
            return new InvalidParameterException(MessageKeys.COLLECTION_INVALID_FORMULA, formula);
        }
    }
}
