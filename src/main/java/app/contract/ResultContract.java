package app.contract;

import android.content.Intent;

/**
 * Turns the result code and data of a finished activity into a typed output.
 *
 * @param <O> Output
 */

public abstract class ResultContract<O> {
    /**
     * Converts the result of an activity to the output of this contract.
     *
     * @param resultCode The integer result code returned by the child activity.
     * @param intent The Intent with the result data, may be null.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
