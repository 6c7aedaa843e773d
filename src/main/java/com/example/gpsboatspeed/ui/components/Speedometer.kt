/*
 * Draws a round speed gauge on a Canvas: a grey 270° track, a coloured arc filled in proportion to
 * speed clamped to maxSpeed, tick marks with numeric labels, and the speed as centred text on top.
 * All sizes come from the smaller side of the incoming constraints. The drawing lambda is
 * remembered and keyed on the colours, speed, limit, measurer and label style, so it is rebuilt
 * only when one of those changes.
 */
package com.example.gpsboatspeed.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

// Prędkościomierz: łuk skali z podziałką i bieżącą prędkością, rysowany na Canvas.

@Composable
fun Speedometer(
    modifier: Modifier = Modifier,
    speed: Double,
    maxSpeed: Float = 10f
) {
    val textMeasurer = rememberTextMeasurer()
    val textColor = MaterialTheme.colorScheme.onSurface

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Square gauge side in dp, e.g. 200×150 dp constraints give 150, so the speed text is 42
        // sp and labels 12 sp.
        val diameterDp = minOf(maxWidth, maxHeight).value
        val fontSize = (diameterDp * 0.28f).sp
        
        // Czcionka etykiet podziałki, co najmniej 9 sp
        val tickFontSize = (diameterDp * 0.08f).coerceAtLeast(9f).sp
        val tickTextStyle = TextStyle(
            color = textColor,
            fontSize = tickFontSize,
            fontWeight = FontWeight.Bold
        )

        // The same colour tints the filled arc and the number, greyed out when speed is zero or
        // negative.
        val speedColor = if (speed > 0.0) MaterialTheme.colorScheme.primary else textColor.copy(alpha = 0.5f)
        val arcBackgroundColor = textColor.copy(alpha = 0.2f)

        val drawLogic: DrawScope.() -> Unit = remember(arcBackgroundColor, speed, maxSpeed, speedColor, textMeasurer, tickTextStyle) {
            {
                // Half the smaller canvas side; the stroke is a tenth of this, so it scales with
                // the gauge.
                val radius = size.minDimension / 2f
                val strokeWidth = radius / 10f
                
                // Degrees run clockwise from the right in screen space, so 135° is lower left and
                // a 270° sweep ends at 45°, lower right, leaving the gap at the bottom.
                val startAngle = 135f
                val sweepAngleRange = 270f

                drawArc(
                    color = arcBackgroundColor,
                    startAngle = startAngle,
                    sweepAngle = sweepAngleRange,
                    useCenter = false,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                )

                // Fraction of the track to fill, e.g. speed 4 of max 10 gives 108°, while 15
                // clamps to the full 270° and negative speeds give 0.
                val currentSweep = (speed.coerceIn(0.0, maxSpeed.toDouble()) / maxSpeed * sweepAngleRange).toFloat()
                drawArc(
                    color = speedColor,
                    startAngle = startAngle,
                    sweepAngle = currentSweep,
                    useCenter = false,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                )

                // Podziałka co 5 dla maxSpeed do 60, w przeciwnym razie co 10
                val step = if (maxSpeed <= 60f) 5 else 10
                
                // Runs up to the truncated maximum, e.g. maxSpeed 12.5 gives ticks at 0, 5 and 10.
                for (i in 0..maxSpeed.toInt() step step) {
                    // Same mapping as the filled arc, e.g. tick 5 of max 10 lands at 270°,
                    // straight up.
                    val angle = startAngle + (i.toFloat() / maxSpeed) * sweepAngleRange
                    val angleRad = Math.toRadians(angle.toDouble())
                    
                    // Tick spans exactly the stroke band, centred on the arc radius.
                    val tickStart = radius - strokeWidth / 2f
                    val tickEnd = radius + strokeWidth / 2f
                    
                    val startX = center.x + (tickStart * cos(angleRad)).toFloat()
                    val startY = center.y + (tickStart * sin(angleRad)).toFloat()
                    val endX = center.x + (tickEnd * cos(angleRad)).toFloat()
                    val endY = center.y + (tickEnd * sin(angleRad)).toFloat()
                    
                    drawLine(
                        color = arcBackgroundColor,
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = strokeWidth / 4f
                    )
                    
                    // Etykiety co 10 (do 60) lub co 50 oraz przy wartości maksymalnej
                    val labelStep = if (maxSpeed <= 60f) 10 else 50
                    // With max 10 only 0 and 10 are labelled; the max label appears only if the
                    // loop reaches it, which needs max to be a multiple of step.
                    if (i % labelStep == 0 || i == maxSpeed.toInt()) {
                        // Labels sit inside the arc so they do not overlap the stroke.
                        val textRadius = radius * 0.75f
                        val textX = center.x + (textRadius * cos(angleRad)).toFloat()
                        val textY = center.y + (textRadius * sin(angleRad)).toFloat()
                        
                        val textLayoutResult = textMeasurer.measure(
                            text = i.toString(),
                            style = tickTextStyle
                        )
                        // Shifting by half the measured size centres the text on its point.
                        drawText(
                            textLayoutResult = textLayoutResult,
                            topLeft = Offset(
                                textX - textLayoutResult.size.width / 2,
                                textY - textLayoutResult.size.height / 2
                            )
                        )
                    }
                }
            }
        }

        // Square canvas so the arc is a circle, not an oval.
        Canvas(modifier = Modifier.size(diameterDp.dp), onDraw = drawLogic)

        // US locale keeps a dot separator on every device, e.g. 3.14159 shows as "3.1".
        Text(
            text = String.format(Locale.US, "%.1f", speed),
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            color = speedColor,
            textAlign = TextAlign.Center
        )
    }
}
