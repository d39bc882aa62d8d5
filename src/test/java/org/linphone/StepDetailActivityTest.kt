/*
 * Drives StepDetailActivity through its save and cancel buttons against a status and step placed
 * in static fields before each test. The setup marks the step as just added, so both the
 * validation on save and the removal on cancel can be seen in the shared status.
 */
package org.linphone

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.MyStatus
import unnamed.Status
import unnamed.StatusStepsFragment
import welsanor.com.root.R

@RunWith(RobolectricTestRunner::class)
class StepDetailActivityTest {

    private lateinit var status: MyStatus
    private lateinit var step: StatusStep

    /**
     * The activity reads the current status, its steps and the step being edited from these static
     * fields, so they must be set before buildActivity runs.
     */
    @Before
    fun addStep() {
        status = MyStatus().apply { name = "Office" }
        Status.currentStatus = status
        Status.currentSteps = status.steps
        step = StatusStep().apply { index = "1" }
        status.steps.add(step)
        StatusStepsFragment.currentStep = step
        StatusStepsFragment.selectedStep = null
        StatusStepsFragment.stepAdded = true
    }

    @Test
    fun ringingStepNeedsSomethingToRingAndIsKeptOnSave() {
        val editor = Robolectric.buildActivity(StepDetailActivity::class.java).setup().get()
        editor.findViewById<EditText>(R.id.stepRingTime).setText("20")
        // A ring time with nothing chosen to ring fails validation, and the activity stays open.
        editor.findViewById<TextView>(R.id.stepSave).performClick()
        assertFalse(editor.isFinishing)

        editor.findViewById<CheckBox>(R.id.stepMobile).isChecked = true
        // The comma-separated text is stored as a list of separate numbers with the spaces
        // dropped, as the assertion on otherNumbers shows.
        editor.findViewById<EditText>(R.id.stepOtherNumbers).setText("1002, 1003")
        editor.findViewById<TextView>(R.id.stepSave).performClick()

        assertTrue(editor.isFinishing)
        // The step is saved in place, with no second copy added, and the save clears the stepAdded
        // flag.
        assertEquals(listOf(step), status.steps)
        assertEquals("yes", step.dial.mobile)
        assertEquals(listOf("1002", "1003"), step.dial.otherNumbers)
        assertEquals("20", step.dial.ringTime)
        assertFalse(StatusStepsFragment.stepAdded)
    }

    @Test
    fun cancelTakesAJustAddedStepOutOfTheStatus() {
        val editor = Robolectric.buildActivity(StepDetailActivity::class.java).setup().get()
        // Because stepAdded is true, cancelling removes the step that the setup added, leaving the
        // status with no steps.
        editor.findViewById<TextView>(R.id.stepCancel).performClick()

        assertTrue(editor.isFinishing)
        assertTrue(status.steps.isEmpty())
    }
}
