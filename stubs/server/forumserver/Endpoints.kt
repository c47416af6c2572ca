// Endpoints of the forum server stand-in (see ForumServer.kt), grouped by the jobs that call them.
package forumserver

object Endpoints {
    fun register(server: ForumServer) = with(server) {
        // uploaded files, served back
        on("GET", "uploads/{name}") { _, v -> state.uploads["uploads/" + v["name"]] }
        AccountEndpoints.register(this) // before TagsEndpoints: its tag/{tagId} would take tag/listTags
        MessagesEndpoints.register(this)
        MainTabsEndpoints.register(this) // before TagsEndpoints: its search/type answers all types
        TagsEndpoints.register(this)
        SettingsEndpoints.register(this)
        ProfileEndpoints.register(this) // last: its goods/{id} and user/{id} would take goods/... and user/... routes
        PostsEndpoints.register(this) // after ProfileEndpoints: its post/{postId} would take post/collection
    }
}
