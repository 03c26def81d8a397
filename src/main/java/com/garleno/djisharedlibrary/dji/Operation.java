/*
 * Base class for operations that track whether they are running, succeeded or failed, with
 * timestamps and status text built from string resources. execute() runs a subclass's
 * implementation() only once every prerequisite, checked recursively, has succeeded. A SUCCESS or
 * FAILURE result is recorded at once, while IN_PROGRESS leaves the operation running until
 * executeCallback() or executeSecondCallback() applies the result of callbackImplementation() or
 * secondCallbackImplementation(). An exception from any of these is recorded as a failure with its
 * message. execute(), reset() and both callback entry points are synchronized on the instance.
 */
package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.R;

import java.util.ArrayList;

import static com.garleno.sharedlibrary.StaticApp.getStr;

abstract class Operation
{
    /**
     * Registry of every Operation constructed. The constructor adds each instance, and nothing
     * shown removes them.
     */
    static ArrayList<Operation> allOperations = new ArrayList<>();

    private String name;
    private String inProgressStatus                               = "";
    private String successMessage                                 = "";
    /**
     * Default failure text, restored by reset() and clearFailure().
     */
    private String failureDescription                             = getStr(R.string.unknown_failure_description);
    private boolean inProgress                                    = false;
    private boolean successful                                    = false;
    private boolean failed                                        = false;
    private long failureTimeMillis                                = 0;
    private long successTimeMillis                                = 0;
    private ArrayList<Operation> prerequisites                    = new ArrayList<>();
    /**
     * True when the latest execute() found the operation already running and did nothing. It is
     * false after a run started or after a prerequisite blocked it.
     */
    private boolean lastExecutionWasAlreadyInProgress             = false;

    Operation(String name)
    {
        this.name = name;
        allOperations.add(this);
    }

    void setFailureDescription(String description)                    { failureDescription = description; }
    void setInProgressStatusDescription(String description)           { inProgressStatus = description; }
    void setSuccessStatusDescription(String description)              { successMessage = description; }
    void addPrerequisite(Operation prerequisiteOperation)             { prerequisites.add(prerequisiteOperation); }

    boolean successful()                                              { return successful; }
    long getSuccessTimeMillis()                                       { return successTimeMillis; }
    boolean failed()                                                  { return failed; }
    long getFailureTimeMillis()                                       { return failureTimeMillis; }
    boolean inProgress()                                              { return inProgress; }
    boolean lastExecutionWasAlreadyInProgress()                       { return lastExecutionWasAlreadyInProgress; }
    /**
     * Failure is checked first. execute() does not clear failed when it restarts, so a retry of a
     * failed operation shows the failure text together with retrying and any progress text.
     */
    String getStatus()
    {
        String ret;
        if(failed)
        {
            if(inProgress)
            {
                if(inProgressStatus.isEmpty())
                    ret = getStr(R.string.format_failed_status_retrying, failureDescription);
                else
                    ret = getStr(R.string.format_failed_status_retrying_status, failureDescription, inProgressStatus);
            }
            else
                ret = getStr(R.string.format_failed_status, failureDescription);
        }
        else if(successful)
        {
            if(successMessage.isEmpty())
                ret = getStr(R.string.success);
            else
                ret = getStr(R.string.format_successful_status_with_description, successMessage);
        }
        else
        {
            if(inProgress)
            {
                if(inProgressStatus.isEmpty())
                    ret = getStr(R.string.in_progress);
                else
                    ret = getStr(R.string.format_in_progress_status_with_description, inProgressStatus);
            }
            else
                ret = getStr(R.string.not_yet_executed);
        }
        return ret;
    }
    String getNameAndStatus()                                         { return getStr(R.string.format_operation_name_and_status,name, getStatus()); }

    /**
     * Returns the operation to not-yet-executed without touching timestamps. inProgressStatus and
     * successMessage are cleared by execute() instead.
     */
    private synchronized void reset()
    {
        inProgress = false;
        successful = false;
        failed = false;
        lastExecutionWasAlreadyInProgress = false;
        failureDescription = getStr(R.string.unknown_failure_description);
    }

    /**
     * Unlike reset(), this leaves successful and inProgress alone, so a running retry shows plain
     * in-progress status.
     */
    void clearFailure()
    {
        failed = false;
        failureDescription = getStr(R.string.unknown_failure_description);
    }

    /**
     * Clearing successful and inProgress first makes execute() run implementation() even if the
     * operation already succeeded or is still waiting for a callback.
     */
    void forceExecute()
    {
        reset();
        execute();
    }

    /**
     * @return Returns the first prerequisite found which is not done or null, if all prerequisites are verified to be done.
     */
    Operation checkForUnsatisfiedPrerequisite()
    {
        // The search is depth first: a prerequisite's own prerequisites are checked before it, so
        // the deepest blocker is returned. For example, if A needs B, B needs C, and C has not
        // succeeded, A's check returns C, not B.
        for(int i=0; i<prerequisites.size(); ++i)
        {
            Operation unsatisfiedPrerequisite = prerequisites.get(i).checkForUnsatisfiedPrerequisite();
            if(unsatisfiedPrerequisite != null)
                return unsatisfiedPrerequisite;
            else if(prerequisites.get(i).successful() == false)
                return prerequisites.get(i);
        }
        return null; // If no unmet prerequisites were found, return that all prerequisites are met
    }

    synchronized void execute()
    {
        // A blocked run changes nothing except the already-in-progress flag; the operation keeps
        // its previous state.
        if(checkForUnsatisfiedPrerequisite() != null)
        {
            lastExecutionWasAlreadyInProgress = false;
            return;
        }
        else if(inProgress)
        {
            // A second execute() while the operation is waiting for a callback does not restart
            // the work.
            lastExecutionWasAlreadyInProgress = true;
        }
        else
        {
            lastExecutionWasAlreadyInProgress = false;
            try
            {
                // failed stays set so that getStatus() can show this as a retry of a failed
                // operation.
                inProgress = true;
                successful = false;
                inProgressStatus = "";
                successMessage = "";
                // IN_PROGRESS leaves inProgress true. The result then arrives through
                // executeCallback() or executeSecondCallback().
                ReturnValue ret = implementation(); // This is blocking
                if(ret == ReturnValue.SUCCESS)
                {
                    successTimeMillis = System.currentTimeMillis();
                    this.successful = true;
                    this.failed = false;
                    this.inProgress = false;
                }
                else if(ret == ReturnValue.FAILURE)
                {
                    failureTimeMillis = System.currentTimeMillis();
                    this.successful = false;
                    this.failed = true;
                    this.inProgress = false;
                }
                // Otherwise we're still in progress and we should wait for confirmation later (e.g. "dji connect" operation call - wait for the callback to confirm either success or failure)
            }
            catch(Exception e)
            {
                // The exception's localized message becomes the failure description, so
                // getStatus() shows it.
                failureDescription = getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
                failureTimeMillis = System.currentTimeMillis();
                this.inProgress = false;
                this.successful = false;
                this.failed = true;
            }
        }
    }

    /**
     * Unlike execute(), this checks only direct prerequisites. It reports the first unsuccessful
     * one by name and status without running anything.
     */
    String executeAndGetStatus()
    {
        // Make sure prerequisites are met
        for(int i=0; i<prerequisites.size(); ++i)
        {
            if(prerequisites.get(i).successful() == false)
            {
                return getStr(R.string.format_unsuccessful_prerequisite, prerequisites.get(i).name,prerequisites.get(i).getStatus());
            }
        }

        String ret;
        // A running operation is reported as already in progress without calling execute().
        if(inProgress)
        {
            if(inProgressStatus.isEmpty())
                ret = getStr(R.string.already_in_progress);
            else
                ret = getStr(R.string.format_already_in_progress_with_description, inProgressStatus);
        }
        else
        {
            execute();
            ret = getStatus();
        }
        return ret;
    }

    /**
     * Applies callbackImplementation()'s result by the same rules as execute(). It checks neither
     * inProgress nor prerequisites, so it runs whatever the operation's state.
     */
    synchronized void executeCallback()
    {
        try
        {
            ReturnValue ret = callbackImplementation(); // This is blocking
            if(ret == ReturnValue.SUCCESS)
            {
                successTimeMillis = System.currentTimeMillis();
                this.successful = true;
                this.failed = false;
                this.inProgress = false;
            }
            else if(ret == ReturnValue.FAILURE)
            {
                failureTimeMillis = System.currentTimeMillis();
                this.successful = false;
                this.failed = true;
                this.inProgress = false;
            }
            // Otherwise the previous return value remains, whether in progress or already done
        }
        catch(Exception e)
        {
            failureDescription = getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
            failureTimeMillis = System.currentTimeMillis();
            this.inProgress = false;
            this.successful = false;
            this.failed = true;
        }
    }

    /**
     * Same handling as executeCallback(), for the second asynchronous result.
     */
    synchronized void executeSecondCallback()
    {
        try
        {
            ReturnValue ret = secondCallbackImplementation(); // This is blocking
            if(ret == ReturnValue.SUCCESS)
            {
                successTimeMillis = System.currentTimeMillis();
                this.successful = true;
                this.failed = false;
                this.inProgress = false;
            }
            else if(ret == ReturnValue.FAILURE)
            {
                failureTimeMillis = System.currentTimeMillis();
                this.successful = false;
                this.failed = true;
                this.inProgress = false;
            }
            // Otherwise the previous return value remains, whether in progress or already done
        }
        catch(Exception e)
        {
            failureDescription = getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
            failureTimeMillis = System.currentTimeMillis();
            this.inProgress = false;
            this.successful = false;
            this.failed = true;
        }
    }

    /**
     * Default for operations that report no later result: a callback counts as success.
     */
    ReturnValue callbackImplementation()
    {
        return ReturnValue.SUCCESS;
    }
    ReturnValue secondCallbackImplementation()
    {
        return ReturnValue.SUCCESS;
    }

    /**
     * Does the operation's work. SUCCESS or FAILURE finishes it, and IN_PROGRESS waits for a
     * callback to supply the outcome.
     */
    abstract ReturnValue implementation(); // blocking
    enum ReturnValue
    {
        SUCCESS,
        FAILURE,
        IN_PROGRESS,
    }
}
