package etd.applet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging and filter parameters of a document list, taken from the page's JSON: start, limit, sort,
 * dir and, when present, formType. The dates and the shift are set by the caller.
 */
public class ParamsManager {
	private int start;
	private int limit;
	private String sort;
	private String dir;
	private Integer formType;
	private String dateBefore;
	private String dateAfter;
	private String dateEqual;
	private String shift;

	public ParamsManager(JSONObject params) throws JSONException {
		this.start = params.getInt("start");
		this.limit = params.getInt("limit");
		this.sort = params.getString("sort");
		this.dir = params.getString("dir");
		this.formType = params.has("formType") ? Integer.valueOf(params.getInt("formType")) : null;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}

	public String getSort() {
		return sort;
	}

	public String getDir() {
		return dir;
	}

	public Integer getFormType() {
		return formType;
	}

	public String getDateBefore() {
		return dateBefore;
	}

	public void setDateBefore(String dateBefore) {
		this.dateBefore = dateBefore;
	}

	public String getDateAfter() {
		return dateAfter;
	}

	public void setDateAfter(String dateAfter) {
		this.dateAfter = dateAfter;
	}

	public String getDateEqual() {
		return dateEqual;
	}

	public void setDateEqual(String dateEqual) {
		this.dateEqual = dateEqual;
	}

	public String getShift() {
		return shift;
	}

	public void setShift(String shift) {
		this.shift = shift;
	}
}
