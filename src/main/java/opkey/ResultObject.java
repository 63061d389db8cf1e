package opkey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The result of one step: the records the server returned and whether the step passed. A step
 * fails until setPass() is called, and end() marks it ended.
 */
public class ResultObject {
	/**
	 * Starts empty, so a step that sets no output gives an empty list, not null.
	 */
	private List<JSONObject> responseOutput = new ArrayList<JSONObject>();
	private boolean pass = false;
	private boolean ended = false;

	public void setResponseOutput(List<JSONObject> responseOutput) {
		this.responseOutput = responseOutput;
	}

	public List<JSONObject> getResponseOutput() {
		return responseOutput;
	}

	/**
	 * Nothing here clears pass once it is set.
	 */
	public void setPass() {
		this.pass = true;
	}

	public boolean isPass() {
		return pass;
	}

	public void end() {
		this.ended = true;
	}
}
