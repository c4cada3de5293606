package pl.com.norveno.android.libs.forestinfo.utils;

import android.widget.EditText;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * The class implements some general static methods and helpers used in searching forms thoughout forest info.
 *
 */
public class SearchHelper
{
	/**
	 * Return operator for searching value in form.
	 * @param condition - EditText instance where you can find operator like '=', 'LIKE' etc.
	 * @return - String like '=', 'LIKE' etc.
	 */
	public static String getConditionOperator(EditText condition)
	{
		// Quotes are stripped before the checks, so "'=x'" is read as "=x".
		String condString = condition.getText().toString().trim(); //wartosc pola edycyjnego do szukania
		condString = condString.replace("'", "");
		condString = condString.replace("\"", "");
		String operator = "";

		// Order matters: "<>" must be tested before the "<" branch, and wildcards win over "<" and
		// ">", so "<a*" yields LIKE. An empty string yields "".
		if(condString.length() > 0 && condString.substring(0,1).equals("="))
		{
			operator = "=";
		}
		else if((condString.length() > 1 && condString.substring(0,2).equals("<>")))
		{
			operator = "<>";
		}
		else if(condString.contains("*") || condString.contains("?"))
		{
			operator = "LIKE";
		}
		else if((condString.length() > 0 && condString.substring(0,1).equals("<")))
		{
			if(condString.length() > 1 && condString.substring(1,2).equals("="))
			{
				operator = "<=";
			}
			else
			{
				operator = "<";
			}
		}
		else if(condString.length() > 0 && condString.substring(0,1).equals(">"))
		{
			if(condString.length() > 1 && condString.substring(1,2).equals("="))
			{
				operator = ">=";
			}
			else
			{
				operator = ">";
			}
		}
		else if(condString.length() > 0 && condString.contains(","))
		{
			operator = "IN";
		}
		return operator;
	}
	
	/**
	 *  Return operator for searching value in form.
	 * @param analysisOperatorList - InstantAutoComplete instance where you can find operator like '=', 'LIKE' etc.
	 * @return - String like '=', 'LIKE' etc.
	 */
	public static String getConditionOperator(InstantAutoComplete analysisOperatorList)
	{
		String operator = "";
		if(analysisOperatorList.getText().toString().equals("=")) 
		{
			operator = "=";
		}
		else if(analysisOperatorList.getText().toString().equals(">"))
		{
			operator = ">";
		}
		else if(analysisOperatorList.getText().toString().equals("\u2265"))
		{
			operator = ">=";
		}
		else if(analysisOperatorList.getText().toString().equals("<"))
		{
			operator = "<";
		}
		else if(analysisOperatorList.getText().toString().equals("\u2264"))
		{
			operator = "<=";
		}
		return operator;
	}
	
	/**
	 * Set operators for generate query
	 * @param analysisOperatorList - analysis operators
	 * @param where - Where object (query).
	 * @param analysisSpecies - name of column in database
	 * @param analysisSpeciesCondString - condition value
	 * @throws SQLException - rethrow from Where object
	 */
	public static <T> void prepareConditionOperator(InstantAutoComplete analysisOperatorList, Where<T,?> where, String analysisSpecies, String analysisSpeciesCondString) throws SQLException
	{
		// Text matching no listed symbol adds no clause to where at all.
		if(analysisOperatorList.getText().toString().equals("=")) 
		{
			where.eq(analysisSpecies, analysisSpeciesCondString);
		}
		else if(analysisOperatorList.getText().toString().equals(">"))
		{
			where.gt(analysisSpecies, analysisSpeciesCondString);
		}
		else if(analysisOperatorList.getText().toString().equals("\u2265"))
		{
			where.ge(analysisSpecies, analysisSpeciesCondString);
		}
		else if(analysisOperatorList.getText().toString().equals("<"))
		{
			where.lt(analysisSpecies, analysisSpeciesCondString);
		}
		else if(analysisOperatorList.getText().toString().equals("\u2264"))
		{
			where.le(analysisSpecies, analysisSpeciesCondString);
		}
	}
	
	/**
	 * Get value from EditText object for a searching
	 * @param condition - EditText instance with user condition
	 * @return pured value (without operator character) to use it in database query 
	 */
	public static String getConditionValue(EditText condition)
	{
		String operator = getConditionOperator(condition); //operator wyszukiwania
		String condString = condition.getText().toString(); //wartosc pola edycyjnego do szukania
		String retval = "";
		if(condString != null)
		{
			condString = condString.trim().replace("'", "");
			condString = condString.replace("\"", "");
			// A lone comparison operator such as "=" keeps its characters as the value, since it is
			// only removed when something follows it.
			if((operator.equals("=") || operator.equals("<>") || operator.equals("<=") || operator.equals(">=")
					|| operator.equals("<") || operator.equals(">")) && condString.length() > operator.length())
			{
				condString = condString.substring(operator.length()); //usuwamy operator z warunku
			}
			else if(operator.equals("LIKE"))
			{
				//zamiana na format oczekiwany przez natywny sterownik sqlite (jest to nietypowe zachowanie)
				condString = condString.replace("*", "%");
				condString = condString.replace("?", "_");
			}
			else if(operator.equals("IN"))
			{
				//usuwamy tylko spacje wokol przecinkow, poniewaz moga byc w nazwach atrybutow
				String[] split = condString.split(",");
				condString = "(";
				for(int i = 0; i < split.length; i++) 
				{				
					condString += "'" + split[i].trim() + "'";
					if(i < (split.length - 1)) 
					{ 
						condString += ","; 
					}
				}
				condString += ")";
			}
			retval = condString.trim();
		}
		return retval;
	}
	
	/**
	 * Get value from EditText and operator to query
	 * @param editCondition - EditText with operator and value
	 * @return String contains operator and value, or empty string if there is no value.
	 */
	public static String prepareCondition(EditText editCondition)
	{
		String condString = getConditionValue(editCondition);
		String operator = getConditionOperator(editCondition);
		// With no operator the value is compared for equality, so "12" becomes =\"12\".
		if(operator.length() == 0) operator = "=";

		String retval = "";
		if(operator.equals("IN"))
		{
			if(condString.length() > 0)
			{
				//nawiasy '(' i ')' sa juz zawarte w stringu condString
				retval = String.format(" %s %s ", operator, condString); //dwie spacje na wszelki wypadek dla OrmLite'a
			}
		}
		else
		{
			if(condString.length() > 0)
			{
				retval = String.format("%s\"%s\"",operator, condString);
			}
		}
		return retval;
	}
	
	/**
	 * Get value from EditText component and operator from operator list
	 * @param firstCondString - EditText with value
	 * @param analysisOperatorList - list with operator
	 * @return String contains operator and value. It can be used to database query (OrmLite).
	 */
	public static String prepareCondition(EditText firstCondString, InstantAutoComplete analysisOperatorList)
	{
		String condString = getConditionValue(firstCondString); 
		String operator = getConditionOperator(analysisOperatorList);
		if(operator.length() == 0) operator = "=";
		String retval = "";
		if(condString.length() > 0) retval = String.format("%s\"%s\"",operator, condString);
		return retval;
	}
	
	/**
	 * Get numeric value from EditText component, operator from operator list and convert it by unit
	 * @param condString - EditText with numeric value
	 * @param analysisOperatorList - list with operator
	 * @param analysisOperatorListUnit - list with unit; for "a" the value is divided by 100
	 * @return String contains operator and value. It can be used to database query (OrmLite).
	 */
	public static String prepareCondition(EditText condString, InstantAutoComplete analysisOperatorList, InstantAutoComplete analysisOperatorListUnit)
	{
		String condStringValue = getConditionValue(condString); 
		String operator = getConditionOperator(analysisOperatorList);
		if(operator.length() == 0) operator = "=";
		
		String retval = "";
		// Empty input or only dots gives an empty condition instead of a parse failure.
		if(condStringValue.length() == 0 || condStringValue.replace(".", "").length() == 0)
		{
			retval = "";
		}
		else
		{
			// Other text that is not a number makes parseFloat throw NumberFormatException.
			float varFloat = Float.parseFloat(condStringValue);
			if(analysisOperatorListUnit.getText().toString().equals("a"))
			{
				// Unit "a" divides by 100, so 250 becomes 2.5.
				varFloat = varFloat / 100.0f;
			}
			// Locale.US keeps the decimal point a dot whatever the device locale.
			retval = String.format(Locale.US, "%s\"%s\"",operator, String.valueOf(varFloat));
		}
		
		return retval;
	}
}
