/*
 * Draws one cell of a lazy menu grid from a shared entry list, using drag and edit state that the
 * caller owns and changes. While the entry's key equals dragKey, the cell is drawn above the
 * others, enlarged and moved so that its centre follows dragPos minus dragGrab. Otherwise, when
 * editCat equals this grid's category, it tilts by the shared angle. Taps reach the entry only
 * outside edit mode.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Одна кнопка сетки меню.
 */
internal class MenuGridItem(
    private val list: List<MEntry>,
    private val grid: LazyGridState,
    private val cat: String,
    private val angle: State<Float>,
    private val dragKey: MutableState<String?>,
    private val dragPos: MutableState<Offset>,
    private val dragGrab: MutableState<Offset>,
    private val editCat: MutableState<String?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within the list, or this lookup throws.
        val entry = list[index]
        val dragged = dragKey.value == entry.key
        // Only the dragged cell gets zIndex 2, so it is drawn over its neighbours.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp, horizontal = 0.dp)
                .zIndex(if (dragged) 2f else 0f)
                .graphicsLayer {
                    if (dragged) {
                        // Рывком к курсору, не плавно.
                        val item = grid.layoutInfo.visibleItemsInfo
                            .firstOrNull { it.key == entry.key }
                        // A cell scrolled out of view has no visible layout info, so its
                        // translation is left as is, while the scale still applies.
                        if (item != null) {
                            val p =
                                dragPos.value -
                                    dragGrab.value
                            // The shift is the target centre minus the cell's resting centre. For
                            // example, with a pointer minus grab of x 300, an offset of 100 and a
                            // width of 80, the shift is 300 minus 140, which is 160.
                            translationX =
                                p.x - (item.offset.x + item.size.width / 2f)
                            translationY =
                                p.y - (item.offset.y + item.size.height / 2f)
                        }
                        scaleX = 1.14f
                        scaleY = 1.14f
                        shadowElevation = 16f
                    } else if (editCat.value == cat) {
                        // Покачивание в режиме правки.
                        rotationZ =
                            if (index % 2 == 0) {
                                // Even indices take the angle and odd ones its negation, so
                                // neighbours tilt opposite ways.
                                angle.value
                            } else {
                                -angle.value
                            }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // Taps do nothing while any category is in edit mode, not only this one.
                MenuButton(
                    entry.icon,
                    entry.title,
                    entry.selected,
                    false,
                ) { if (editCat.value == null) entry.onClick() }
                // A count of zero or less shows no badge.
                if (entry.badge > 0) {
                    Badge(
                        modifier = Modifier.align(Alignment.TopEnd),
                        content = {
                            Text(
                                entry.badge
                                    .toString(),
                            )
                        },
                    )
                }
            }
        }
    }
}
