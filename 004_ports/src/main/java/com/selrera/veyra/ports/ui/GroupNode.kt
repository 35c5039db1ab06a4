/*
 * Pairs a group identifier with a count of items.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.GroupId

internal class GroupNode(val id: GroupId, val count: Int)
