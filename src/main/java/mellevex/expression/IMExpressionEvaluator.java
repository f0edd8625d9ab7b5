/*
 * Parses a formula string recursively and evaluates it in one of three modes against an
 * IMExpressionContext: type checking, SQL generation or value computation. A static table built at
 * class load maps call names and one-character infix operators to IMExpressionFunction class
 * names, with a priority for each operator. parse first splits at the weakest-binding top-level
 * operator. Otherwise it treats a trailing closing bracket as a call with comma-separated
 * arguments, and otherwise hands the text to the context as a leaf. Each piece is parsed in the
 * same mode and combined by a freshly loaded function instance; the public methods only choose the
 * mode and unwrap the result.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class IMExpressionEvaluator {

	// evaluation dependent
	public static final String MODE_SYNTAX = "syntax";
	/**
	 * parse compares its mode with these three strings by equals; any other string falls through
	 * every branch and parse returns null.
	 */
	public static final String MODE_SQL = "sql";
	public static final String MODE_VALUE = "value";

	// constant for parsing
	public static final String CONSTANT_OPENBRACKET = "(";
	public static final String CONSTANT_CLOSEBRACKET = ")";
	public static final String CONSTANT_PARAMETER_DELIMITER = ",";
	public static final String CONSTANT_QUOTE = "\"";
	/**
	 * Inside double quotes a backslash makes the following character literal, so an escaped quote
	 * does not end the quoted text in either top-level search.
	 */
	public static final String CONSTANT_PROTECTOR="\\";
	
	// table of signs and assigned functions, filled when the class is loaded
	static Properties FUNCTIONS = new Properties();
	/**
	 * The tables are static and shared by every evaluator; FUNCTIONS is keyed by call name,
	 * OPERATORS and PRIORITIES by the operator sign. Class names are only resolved by reflection
	 * inside parse, so a wrong name first shows up there as a 'Cannot assign class' IMException.
	 */
	static Properties OPERATORS = new Properties();
	/**
	 * A lower priority number binds more weakly, because parse splits a formula at the
	 * lowest-numbered top-level operator first: logic 3, comparison 5, add and sub 10, mul and div
	 * 20.
	 */
	static Properties PRIORITIES = new Properties();
	static {
		// DUMMY - 0 Parameters
		sign("", null, "mellevex.expression.IMExpressionFunctionEmpty", null);

		// LEVEL - 10
		sign("add", "+", "mellevex.expression.IMExpressionFunctionAdd", "10");
		sign("sub", "-", "mellevex.expression.IMExpressionFunctionSub", "10");
		sign("curdatetime", null,
				"mellevex.expression.IMExpressionFunctionCurrentDateTime",
				null);

		// LEVEL - 20
		sign("mul", "*", "mellevex.expression.IMExpressionFunctionMul", "20");
		sign("div", "/", "mellevex.expression.IMExpressionFunctionDiv", "20");
		sign("age", null, "mellevex.expression.IMExpressionFunctionAge", null);

		
		sign("minstatetime", null, "mellevex.expression.IMExpressionFunctionMinStateTime", null);
		sign("maxstatetime", null, "mellevex.expression.IMExpressionFunctionMaxStateTime", null);
		sign("min", null, "mellevex.expression.IMExpressionFunctionMin", null);
		sign("max", null, "mellevex.expression.IMExpressionFunctionMax", null);
		sign("count", null, "mellevex.expression.IMExpressionFunctionCount", null);
		sign("avg", null, "mellevex.expression.IMExpressionFunctionAvg", null);
		sign("countif", null, "mellevex.expression.IMExpressionFunctionCountIf", null);
		sign("sum", null, "mellevex.expression.IMExpressionFunctionSum", null);
		sign("hasvalue", null, "mellevex.expression.IMExpressionFunctionHasValue", null);
		
		// The signs |, & and ^ share priority 3, so a|b&c is split at the rightmost one and groups
		// as (a|b)&c; any other grouping needs brackets.
		sign("or", "|", "mellevex.expression.IMExpressionFunctionOr", "3");
		sign("and", "&", "mellevex.expression.IMExpressionFunctionAnd", "3");
		sign("not", null, "mellevex.expression.IMExpressionFunctionNot", null);
		sign("xor", "^", "mellevex.expression.IMExpressionFunctionXor", "3");

		// LEVEL - 5, comparison operators
		sign("greater", ">", "mellevex.expression.IMExpressionFunctionGreater",
				"5");
		sign("less", "<", "mellevex.expression.IMExpressionFunctionLess", "5");
		sign("equals", "=", "mellevex.expression.IMExpressionFunctionEquals",
				"5");
		sign("if", null, "mellevex.expression.IMExpressionFunctionIf", null);
		// states time
		sign("atmoststatemaxtime", null, "mellevex.expression.IMExpressionFunctionAtMostStateMaxTime", null);
		sign("atleaststatemintime", null, "mellevex.expression.IMExpressionFunctionAtLeastStateMinTime", null);
		
		// string functions
		sign("strlen",null, "mellevex.expression.IMExpressionFunctionStrlen", null);
		sign("substr",null, "mellevex.expression.IMExpressionFunctionSubstr", null);
		sign("indexof",null, "mellevex.expression.IMExpressionFunctionIndexof", null);
		sign("concat",null, "mellevex.expression.IMExpressionFunctionConcat", null);

		// casts
		sign("number",null, "mellevex.expression.IMExpressionFunctionNumber", null);
		sign("string",null, "mellevex.expression.IMExpressionFunctionString", null);
		
		// date & time
		sign("interval",null, "mellevex.expression.IMExpressionFunctionInterval", null);
		sign("year",null, "mellevex.expression.IMExpressionFunctionYear", null);
		sign("month",null, "mellevex.expression.IMExpressionFunctionMonth", null);
		sign("day",null, "mellevex.expression.IMExpressionFunctionDay", null);
		sign("hour",null, "mellevex.expression.IMExpressionFunctionHour", null);
		sign("minute",null, "mellevex.expression.IMExpressionFunctionMinute", null);
		sign("sec",null, "mellevex.expression.IMExpressionFunctionSec", null);
		sign("createdate",null, "mellevex.expression.IMExpressionFunctionCreateDate", null);
		
		// math
		sign("floor",null, "mellevex.expression.IMExpressionFunctionFloor", null);
	}

	/**
	 * A null term keeps the entry out of call syntax, and a null operator keeps it out of infix
	 * syntax. When an operator is given, its priority must parse as an int, because parse calls
	 * Integer.parseInt on it for every sign.
	 */
	private static void sign(String term, String operator, String className,
			String priority) {
		if (term != null) {
			FUNCTIONS.setProperty(term, className);
		}
		if (operator != null) {
			OPERATORS.setProperty(operator, className);
			// Registering the same term or sign again overwrites the earlier entry.
			PRIORITIES.setProperty(operator, priority);
		}
	}

	// public methods

	// get type of expression
	public String checkSyntax(String formula, IMExpressionContext context)
			throws IMException {
		// Syntax mode asks each function only for its result type, so arity and type errors
		// surface without building SQL or reading values.
		IMExpression e = parse(formula, context, MODE_SYNTAX);
		if (e == null)
			return null;
		return e.getType();
	}

	// get generated SQL text for expression
	public IMExpression getExpressionSQL(String formula,
			IMExpressionContext context) throws IMException {
		IMExpression e = parse(formula, context, MODE_SQL);
		Helper.DEBUG("getExpressionSQL", "result type: " + e.getType());
		// A datetime result has its SQL passed through IMTypeDA_TM.convertFromMySQL before it is
		// returned; results of other types keep the SQL built by the functions.
		if (e != null && e.getSQL()!=null && e.getType().equals("datetime")) {
			Helper.DEBUG("getExpressionSQL", "converted: " +IMTypeDA_TM.convertFromMySQL(e.getSQL()));
			e.setSQL(IMTypeDA_TM.convertFromMySQL(e.getSQL()));
		}
		return e;
	}

	// get generated SQL text for expression
	public String getSQL(String formula, IMExpressionContext context)
			throws IMException {
		// Returns only the SQL text, so it includes the datetime conversion done in
		// getExpressionSQL.
		IMExpression e = getExpressionSQL(formula, context);
		if (e == null)
			return null;
		return e.getSQL();

	}

	// get value of expression from the context
	public IMExpression getExpressionValue(String formula,
			IMExpressionContext context) throws IMException {
		return parse(formula, context, MODE_VALUE);
	}

	// get value of expression from the context
	public String getValue(String formula, IMExpressionContext context)
			throws IMException {
		IMExpression e = getExpressionValue(formula, context);
		if (e == null)
			return null;
		Helper.DEBUG("formula:"+formula+" value returned:"+e.getValue());
		return e.getValue();
	}

	
	/**
	 * Scans left to right one character per step, tracking bracket depth and whether the scan is
	 * inside double quotes. The match test runs before the current character is consumed, so
	 * searching "(" in "f(a)" returns 1 while depth is still 0. It returns at the first top-level
	 * match without checking the rest. Only a scan that reaches the end throws for an unclosed
	 * bracket or quote; a closing bracket that drops depth below 0 throws at once.
	 */
	protected int findOnTopLevel(String text, String examined)
			throws IMException {
		int depth = 0;
		int position = 0;
		boolean inQuote = false;
		while (!"".equals(text)) {
			if (!inQuote && depth == 0 && text.startsWith(examined)) {
				return position;
			}
			String current = text.substring(0, 1);
			if (!inQuote && current.equals(CONSTANT_OPENBRACKET)) {
				depth++;
			} else if (!inQuote && current.equals(CONSTANT_CLOSEBRACKET)) {
				depth--;
				if (depth < 0) {
					throw new IMException("Bracket mismatch!");
				}
			} else if (current.equals(CONSTANT_QUOTE)){
				// Quotes toggle even inside brackets, so commas, brackets and operators within a
				// string literal are never matched.
				inQuote = !inQuote;
			}else if (current.equals(CONSTANT_PROTECTOR) && inQuote && text.length()>1){
				// skip the protected character
				position++;
				text = text.substring(1);
			}
			position++;
			text = text.substring(1);
		}
		// end - check consistency
		if (depth != 0) {
			throw new IMException("Bracket mismatch!");
		}
		if (inQuote) {
			throw new IMException("Quote mismatch!");
		}
		return -1;
	}

	/**
	 * Unified find of text on top level, searching from the end. Only
	 * occurences not in double quotes and not nested in brackets are valid.
	 * 
	 * @param text
	 * @param examined
	 * @return index of last occurence on top level or -1
	 */

	protected int findOnTopLevelReverse(String text, String examined)
			throws IMException {
		// Mirrors findOnTopLevel from the end: a closing bracket deepens and an opening one rises.
		// The returned index is that of the match's last character, which is its start for the
		// one-character operators parse searches. Example: searching "-" in "a-(b-c)" passes the
		// minus at depth 1 and returns 1.
		int depth = 0;
		int position = text.length() - 1;
		boolean inQuote = false;
		while (!"".equals(text)) {
			if (!inQuote && depth == 0 && text.endsWith(examined)) {
				return position;
			}
			String current = text.substring(text.length() - 1);
			if (!inQuote && current.equals(CONSTANT_CLOSEBRACKET)) {
				depth++;
			} else if (!inQuote && current.equals(CONSTANT_OPENBRACKET)) {
				depth--;
				if (depth < 0) {
					throw new IMException("Bracket mismatch!");
				}
			} else if (current.equals(CONSTANT_QUOTE)) {
				 // if the character before is not '\'
				if (!inQuote || text.length()<=1 ||
						!text.substring(text.length()-2,text.length()-1).equals(CONSTANT_PROTECTOR)) {
					inQuote = !inQuote;
				} else {
					// An escaped quote inside a string is stepped over together with its
					// backslash, leaving inQuote unchanged.
					position--;
					text =text.substring(0, text.length()-1);
				} 
			}
			position--;
			text = text.substring(0, text.length() - 1);
		}
		// end - check consistency
		if (depth != 0) {
			throw new IMException("Bracket mismatch!");
		}
		if (inQuote) {
			throw new IMException("Quote mismatch!");
		}
		return -1;
	}

	/**
	 * Unified parser. For a given context (see IMExpressionContext) return
	 * the expression built from service methods of IMExpressionFunction
	 * for the given mode
	 * 
	 * @param formula
	 * @param context
	 * @param mode
	 * @return
	 * @throws IMException
	 */
	protected IMExpression parse(String formula, IMExpressionContext context, String mode) throws IMException {

		Helper.DEBUG("IMExpression", "Parser, Formula: " + formula + " Mode: "
				+ mode);

		// Each recursive piece is trimmed again, so blanks around operators and commas never
		// become part of an operand or leaf name.
		formula = formula.trim();

		// if formula is empty value is defined by context
		if (formula.length() == 0) {
			if (mode.equals(MODE_SYNTAX)) {
				return new IMExpression(context.getType(""));
			}
			if (mode.equals(MODE_SQL)) {
				return new IMExpression(context.getType(""),
						context.getSQL(""), "");
			}
			if (mode.equals(MODE_VALUE)) {
				String value = context.getValue("");
				// Value mode throws when the context has no value for the empty name; the other
				// modes accept whatever the context reports.
				if (value==null){
					throw new IMException("Value from context is null, formula is empty string");
				}
				return new IMExpression(context.getType(""), "", "", value);
			}
		}

		// case 1 - operator on top level
		String currentOperator = null;
		int currentStart = -1;
		// The loop keeps the operator with the lowest priority number and, among equal priorities,
		// the rightmost occurrence, so the choice does not depend on the hash order of OPERATORS.
		// Splitting at the rightmost sign makes equal priorities left-associative: in a-b+c both
		// signs are 10, '+' at index 3 wins and the result is (a-b)+c. In a+b*c, '+' (10) beats
		// '*' (20), giving a+(b*c).
		int currentMinMaxPriority = Integer.MAX_VALUE;
		for (Iterator iterator = OPERATORS.keySet().iterator(); iterator
				.hasNext();) {
			String operator = (String) iterator.next();
			int currentPriority = Integer.parseInt(PRIORITIES
					.getProperty(operator));
			// if found operator has higher priority than currentOperator does
			// they could be in arbitrary order in same level (no brackets del)
			if (currentPriority <= currentMinMaxPriority) {
				int pos = findOnTopLevelReverse(formula, operator);
				if (pos != -1) {
					if (currentPriority < currentMinMaxPriority
							|| pos > currentStart) {
						Helper.DEBUG("IMExpression", "Operand found: " + operator);
						currentOperator = operator;
						currentStart = pos;
						currentMinMaxPriority = currentPriority;
					}
				}
			}
		}
		if (currentOperator != null) {
			// The operator is one character, so the right operand starts one past it. There is no
			// unary form: "-5" finds '-' at index 0, leaves an empty left side and throws below.
			String value1 = formula.substring(0, currentStart);
			String value2;
			if (currentStart == formula.length()) {
				value2 = "";
			} else {
				value2 = formula.substring(currentStart + 1);
			}
			if ("".equals(value1)) {
				throw new IMException("Left parameter of operator '"
						+ currentOperator + "' is missing (right parameter is"
						+ value2 + ") !");
			}
			if ("".equals(value2)) {
				throw new IMException("Right parameter of operator '"
						+ currentOperator + "' is missing (left parameter is"
						+ value1 + ") !");
			}
			// Both operands are parsed, left then right, before the operator class is loaded, so
			// an error inside an operand is reported first.
			IMExpression e1 = parse(value1, context, mode);
			IMExpression e2 = parse(value2, context, mode);
			IMExpressionFunction current = null;
			try {
				// A new instance is created for every operator occurrence; a class without an
				// accessible no-argument constructor, or not extending IMExpressionFunction, fails
				// here and is reported as an IMException.
				current = (IMExpressionFunction) Class.forName(
						OPERATORS.getProperty(currentOperator)).newInstance();
			} catch (Exception ex) {
				throw new IMException("Cannot assign class to operator: "
						+ currentOperator);
			}
			if (mode.equals(MODE_SYNTAX)) {
				// Each mode calls its own function method with exactly the two parsed operands.
				return current.getResult(context, new IMExpression[] { e1, e2 });
			}
			if (mode.equals(MODE_VALUE)) {
				return current.getValue(context, new IMExpression[] { e1, e2 });
			}
			if (mode.equals(MODE_SQL)) {
				// add column names involved in formula
				if (context instanceof IMExpressionContextLayout) {
					current.addInvolvedColids((IMExpressionContextLayout) context);
				}
				return current.getSQL(context, new IMExpression[] { e1, e2 });
			}
		}

		// case 2 - function on top level
		// -> text ends with closeBrackets
		if (formula.substring(formula.length() - 1).equals(CONSTANT_CLOSEBRACKET)) {
			// The first top-level opening bracket ends the name, so max(a,(b)) calls 'max'. A
			// plain group such as (a+b) yields the empty name, which the table maps to
			// IMExpressionFunctionEmpty. Reaching here means no operator sits at top level, so
			// a+f(x) is split by case 1 instead.
			int currentStart2 = findOnTopLevel(formula, CONSTANT_OPENBRACKET);
			if (currentStart2 != -1) {
				String funcName = formula.substring(0, currentStart2);
				Helper.DEBUG("IMExpression", "Function found: " + funcName);
				// Names match exactly as written, so a blank between name and bracket, as in "max
				// (a)", gives the undefined name "max ".
				String funcClass = FUNCTIONS.getProperty(funcName);
				if (funcClass == null) {
					throw new IMException("Undefined function: " + funcName);
				}
				IMExpressionFunction current = null;
				try {
					current = (IMExpressionFunction) Class.forName(funcClass)
							.newInstance();
				} catch (Exception ex) {
					throw new IMException("Cannot assign class to function: "
							+ funcClass);
				}
				if (current == null) {
					throw new IMException(
							"Cannot assign class to function (2): " + funcClass);
				}
				List<IMExpression> expressions = new ArrayList<IMExpression>();
				// Only the text between the call's opening bracket and the final bracket remains.
				formula = formula.substring(currentStart2 + 1, formula.length() - 1);
				boolean finished = false;
				while (!finished) {
					// Arguments are cut at top-level commas, so commas inside nested calls or
					// quotes stay in their argument. Empty arguments are dropped: f() passes none
					// and f(a,,b) passes two, leaving arity checks to the function.
					int index2 = findOnTopLevel(formula, CONSTANT_PARAMETER_DELIMITER);
					String exp = null;
					if (index2 != -1) {
						exp = formula.substring(0, index2);
						formula = formula.substring(index2 + 1);
					} else {
						finished = true;
						exp = formula;
					}
					if (!"".equals(exp)) {
						expressions.add(parse(exp, context, mode));
					}
				}

				if (mode.equals(MODE_SYNTAX)) {
					return current.getResult(context, expressions.toArray(new IMExpression[0]));
				}
				if (mode.equals(MODE_SQL)) {
					// add column names involved in formula
					if (context instanceof IMExpressionContextLayout) {
						current.addInvolvedColids((IMExpressionContextLayout) context);
					}
					return current.getSQL(context, expressions.toArray(new IMExpression[0]));
				}
				if (mode.equals(MODE_VALUE)) {
					return current.getValue(context, expressions.toArray(new IMExpression[0]));
				}
			}
		}
		// case 3 - the End - either value of mysql field or value of string
		if (mode.equals(MODE_SYNTAX)) {
			// Whatever remains, literal or field name, is resolved by the context; the evaluator
			// does not examine it.
			return new IMExpression(context.getType(formula));
		}
		if (mode.equals(MODE_SQL)) {
			return new IMExpression(context.getType(formula), context
					.getSQL(formula), formula);
		}
		if (mode.equals(MODE_VALUE)) {
			// A leaf the context cannot value raises an IMException naming the leaf text, so a
			// leaf never yields a null value.
			String value = context.getValue(formula);
			if (value==null){
				throw new IMException("Value from context is null, formula: '"+formula+"'");
			}
			return new IMExpression(context.getType(formula), "", formula, value );
		}
		// Reached only when mode matches none of the three constants.
		return null;

	}
}
