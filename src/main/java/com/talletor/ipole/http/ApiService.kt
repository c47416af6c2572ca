/*
 * Declares the app's HTTP endpoints as a Retrofit interface, so Retrofit builds the implementation
 * at runtime from the annotations alone. Each method pairs an HTTP verb with a relative path,
 * which is resolved against the Retrofit base URL. Each call returns an RxJava Observable of
 * either BaseData, which wraps one value, or BaseListData, which wraps a list. Callers subscribe
 * to it, usually with an ApiObserver subclass. Path values fill the braces in the URL, Query
 * values are appended as URL parameters, and Body objects are serialized by whatever converter the
 * Retrofit instance has.
 */
package com.talletor.ipole.http

import com.talletor.ipole.bean.AddCommentBean
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.BalanceBean
import com.talletor.ipole.bean.BalanceDetailBean
import com.talletor.ipole.bean.BaseData
import com.talletor.ipole.bean.BaseListData
import com.talletor.ipole.bean.BlackListUserBean
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.bean.CollectBean
import com.talletor.ipole.bean.CollectBody
import com.talletor.ipole.bean.CommentsBean
import com.talletor.ipole.bean.CommentsPostBean
import com.talletor.ipole.bean.DataBody
import com.talletor.ipole.bean.FanBean
import com.talletor.ipole.bean.Fashion
import com.talletor.ipole.bean.FollowBean
import com.talletor.ipole.bean.FriendBean
import com.talletor.ipole.bean.HomeBean
import com.talletor.ipole.bean.HomeUserBean
import com.talletor.ipole.bean.LeaderBoardBean
import com.talletor.ipole.bean.LikeBean
import com.talletor.ipole.bean.LoginRequest
import com.talletor.ipole.bean.MsgMainBean
import com.talletor.ipole.bean.OperateAliPayBean
import com.talletor.ipole.bean.PostAddComment
import com.talletor.ipole.bean.PostDetailBean
import com.talletor.ipole.bean.PostDetailNewBean
import com.talletor.ipole.bean.ProdDetailBean
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.RecommendBean
import com.talletor.ipole.bean.RecommendPostBean
import com.talletor.ipole.bean.RecommendUser
import com.talletor.ipole.bean.SearchFrameBean
import com.talletor.ipole.bean.SearchHistory
import com.talletor.ipole.bean.SearchKeyBean
import com.talletor.ipole.bean.SearchPost
import com.talletor.ipole.bean.SearchTag
import com.talletor.ipole.bean.ShopProdBean
import com.talletor.ipole.bean.ShopUserBean
import com.talletor.ipole.bean.ShowActivityBean
import com.talletor.ipole.bean.SimilarBean
import com.talletor.ipole.bean.SimilarPostBean
import com.talletor.ipole.bean.SpecialBean
import com.talletor.ipole.bean.TagInfoBean
import com.talletor.ipole.bean.TagPostBean
import com.talletor.ipole.bean.TagResultBean
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UnReadBean
import com.talletor.ipole.bean.UpdateUser
import com.talletor.ipole.bean.UploadInfo
import com.talletor.ipole.bean.UserInfo
import com.talletor.ipole.bean.UserInfoBean

import io.reactivex.Observable

import java.util.HashMap

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Only the annotation strings reach the server, and Kotlin parameter names do not. For example,
 * likePostReply's parameter is called postId but fills the {replyId} segment. Some endpoints are
 * shared: checkUserAccount and checkUserStatus both post to user/check, and searchFollows and
 * searchFans both call follow/search, the first with a userId parameter and the second with
 * targetId. Paged calls take pageNo and pageSize, which are sent as text like any other Int query
 * value.
 */
interface ApiService {

    // 登录
    @POST("user/login")
    fun login(@Body loginRequest: LoginRequest): Observable<BaseData<UserInfo>>

    // 检查用户注册信息
    @POST("user/check")
    fun checkUserAccount(@Body body: DataBody): Observable<BaseData<String>>

    // 用户注册
    @POST("user/validateCodeRegister")
    fun registerByValidateCode(@Body body: DataBody): Observable<BaseData<UserInfo>>

    // 完善用户信息
    @POST("user/complete")
    fun completeUserInfo(@Body body: DataBody): Observable<BaseData<UserInfo>>

    // 检查用户信息
    @POST("user/check")
    fun checkUserStatus(@Body body: DataBody): Observable<BaseData<String>>

    // 发送重置密码消息
    @POST("user/password/reset/message")
    fun sendPasswordResetMessage(@Body body: DataBody): Observable<BaseData<Any>>

    // 获取重置密码token
    @GET("user/password/reset/token")
    fun getPasswordResetToken(
        @Query("phone") phone: String,
        @Query("validateCode") validateCode: String
    ): Observable<BaseData<String>>

    // 修改密码
    @POST("user/password/reset")
    fun resetPassword(@Body body: DataBody): Observable<BaseData<Any>>

    // 首页用户推荐
    @GET("user/home/more")
    fun getRecommendUsers(): Observable<BaseListData<RecommendUser>>

    // 首页用户信息
    @GET("user/home")
    fun getUserHome(): Observable<BaseData<HomeUserBean>>

    // 首页分类推荐
    @GET("post/home")
    fun getHomePosts(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<HomeBean>>

    // 推荐帖子
    @GET("post/recommend")
    fun getRecommendPostsForUser(
        @Query("userId") userId: Int,
        @Query("postId") postId: Int
    ): Observable<BaseListData<RecommendPostBean>>

    // 排行榜
    @GET("share/getRank")
    fun getLeaderBoard(@Query("userId") userId: Int): Observable<BaseListData<LeaderBoardBean>>

    // 首页圈子关注
    @GET("post/friend")
    fun getFriendPosts(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<FriendBean>>

    // 活动列表
    @GET("share/showActivity")
    fun getActivities(): Observable<BaseListData<ShowActivityBean>>

    // 获取未读消息
    @GET("msg/unread")
    fun getUnreadCount(): Observable<BaseData<UnReadBean>>

    // 摇奖
    @POST("share/lottery")
    fun drawLottery(): Observable<BaseData<Double>>

    // 用户主页
    @GET("user/{id}/homePage")
    fun getUserHomePage(@Path("id") id: Int): Observable<BaseData<UserInfoBean>>

    // 更新用户信息
    @POST("user/updateUser")
    fun updateUser(@Body body: DataBody): Observable<BaseData<UpdateUser>>

    //发布
    //发布图片上传
    @POST("pics")
    @Multipart
    fun uploadPictures(@PartMap parts: HashMap<String, RequestBody>): Observable<BaseData<String>>

    /**
     * Lists tags filtered by role and type, both sent as numbers, one page at a time. The answer
     * is a BaseListData of Tags, so callers read a list even when only one tag matches.
     */
    @GET("tag/listTags")
    fun getTags(
        @Query("role") role: Int,
        @Query("type") type: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<Tags>>

    /**
     * Creates a tag from the fields in the DataBody. The answer wraps a single Tags object,
     * presumably the created tag, so the caller can use it without a second lookup.
     */
    @POST("tag/addTag")
    fun addTag(@Body request: DataBody): Observable<BaseData<Tags>>

    // 指定标签的官方信息
    @GET("tag/{tagId}")
    fun getTagInfo(@Path("tagId") tagId: Int): Observable<BaseData<TagInfoBean>>

    /**
     * Looks up tags by name. The name travels in the POST body rather than the query string, and
     * the answer is a list because more than one tag can match.
     */
    @POST("tag/getTagByName")
    fun getTagByName(@Body request: DataBody): Observable<BaseListData<Tags>>

    /**
     * Publishes a post whose fields are all in the DataBody. The answer is typed as PubPostBean,
     * the same type deletePost returns. Picture data is sent separately through uploadPictures,
     * which is multipart, while this call carries only the body object.
     */
    @POST("post/addPost")
    fun publishPost(@Body request: DataBody): Observable<BaseData<PubPostBean>>

    // 指定标签详情列表
    @GET("tag/listTagPosts")
    fun getTagPosts(
        @Query("tagId") tagId: Int,
        @Query("type") type: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<TagPostBean>>

    /**
     * Deletes the messages named in the DataBody. deleteMessagesByType instead puts an op value in
     * the URL path, and getMessages sends op as a query parameter when listing.
     */
    @POST("msg/del")
    fun deleteMessage(@Body request: DataBody): Observable<BaseData<String>>

    // 按类型删除消息
    @POST("msg/delete/{op}")
    fun deleteMessagesByType(@Path("op") op: String): Observable<BaseData<Any>>

    // 消息列表
    @GET("msg/list")
    fun getMessages(
        @Query("op") op: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseData<MsgMainBean>>

    /**
     * Pages through one author's posts, with the id filling the path segment. getPostsByUser has
     * the same shape and result type and differs only in the byUser path, so swapping the two
     * changes which server listing is read.
     */
    @GET("post/list/byAuthor/{authorId}")
    fun getPostsByAuthor(
        @Path("authorId") authorId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<ByAuthorBean>>

    /**
     * Same paging and ByAuthorBean result as getPostsByAuthor, but keyed by a user id in the
     * byUser path.
     */
    @GET("post/list/byUser/{userId}")
    fun getPostsByUser(
        @Path("userId") userId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<ByAuthorBean>>

    /**
     * Fetches one post by id in the path and returns PostDetailBean. getPostAtDetail returns
     * PostDetailNewBean instead and also takes a replyId and paging.
     */
    @GET("post/{postId}")
    fun getPostDetail(@Path("postId") postId: Int): Observable<BaseData<PostDetailBean>>

    // 点赞帖子
    @POST("post/{postId}/like")
    fun likePost(
        @Path("postId") postId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 取消点赞帖子
    @POST("post/{postId}/unLike")
    fun unlikePost(
        @Path("postId") postId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>



    // 提交用户反馈
    @POST("feedback")
    fun submitFeedback(@Body request: DataBody): Observable<BaseData<Any>>
    // 检查版本信息
    @POST("user/version")
    fun checkVersion(): Observable<BaseData<UploadInfo>>

    /**
     * Adds a reply to a post from the DataBody and returns the new reply as PostAddComment. Goods
     * comments use addGoodsComment, a separate endpoint with its own result type.
     */
    @POST("post/addReply")
    fun addPostReply(@Body request: DataBody): Observable<BaseData<PostAddComment>>

    /**
     * Finds users matching a keyword for mentions, one page at a time. Retrofit URL-encodes the
     * keyword, so spaces and non-ASCII text are sent safely.
     */
    @GET("msg/atUser")
    fun getAtUsers(
        @Query("keyword") keyword: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<AtUserBean>>

    // 评论列表
    @GET("post/{postId}/listReply")
    fun getPostReplies(
        @Path("postId") postId: Int,
        @Query("replyId") replyId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<CommentsPostBean>>

    // 评论点赞
    @POST("post/{replyId}/replyLike")
    fun likePostReply(
        @Path("replyId") postId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 评论取消点赞
    @POST("post/{replyId}/replyUnLike")
    fun unlikePostReply(
        @Path("replyId") postId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 收藏帖子
    @POST("post/{postId}/collect")
    fun collectPost(
        @Path("postId") postId: Int,
        @Body body: DataBody
    ): Observable<BaseData<Any>>

    //删除评论
    @POST("post/del/reply")
    fun deletePostReply(@Body request: DataBody): Observable<BaseData<Any>>

    /**
     * Takes no parameters and returns one SearchFrameBean, unlike the paged search calls that
     * follow.
     */
    @GET("search/frame")
    fun getSearchFrame(): Observable<BaseData<SearchFrameBean>>

    /**
     * Pages the tags shown on the search home screen, one of three paged search home feeds with
     * distinct result types.
     */
    @GET("search/homeTag")
    fun getHomeTags(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<SearchTag>>

    /**
     * Pages the popular items on the search home screen, returned as Fashion entries.
     */
    @GET("search/homePopular")
    fun getPopularFashions(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<Fashion>>

    /**
     * Pages the recommended posts on the search home screen as SearchPost. This is a different
     * endpoint and type from getRecommendPostsForUser.
     */
    @GET("search/homeRecommend")
    fun getRecommendPosts(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<SearchPost>>

    /**
     * The parameter name keyWord is camel-cased here, while other calls use keyword, and the
     * server sees exactly the string in the annotation. Type is a String here, where getTags sends
     * a number, and the answer is a single SearchKeyBean rather than a list.
     */
    @GET("search/type")
    fun searchByType(
        @Query("keyWord") keyWord: String,
        @Query("type") type: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseData<SearchKeyBean>>

    // 删除搜素历史
    @GET("search/delete")
    fun deleteSearchHistory(@Query("historyId") historyId: Int): Observable<BaseData<Any>>

    // 存储搜素历史
    @POST("search/history")
    fun saveSearchHistory(@Body request: SearchHistory): Observable<BaseData<String>>

    //黑名单列表
    @POST("blacklist/list")
    fun getBlacklist(): Observable<BaseListData<BlackListUserBean>>

    // 添加黑名单
    @POST("blacklist/add")
    fun addToBlacklist(@Body request: DataBody): Observable<BaseData<String>>

    // 移除黑名单
    @POST("blacklist/remove")
    fun removeFromBlacklist(@Body request: DataBody): Observable<BaseData<String>>

    // 删除帖子
    @POST("post/deletePost")
    fun deletePost(@Body request: DataBody): Observable<BaseData<PubPostBean>>

    // 关注列表
    @GET("follow/search")
    fun searchFollows(
        @Query("keyword") keyword: String,
        @Query("targetType") targetType: String,
        @Query("userId") userId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<FollowBean>>

    // 关注
    @GET("follow")
    fun followTarget(
        @Query("targetId") targetId: Int,
        @Query("targetType") targetType: String,
        @Query("implement") implement: Boolean
    ): Observable<BaseData<String>>

    // 我的收藏
    @GET("post/collection")
    fun getCollections(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseData<CollectBody>>

    // 搜素帖子详情内容
    @GET("post/postAtDesc")
    fun getPostAtDetail(
        @Query("postId") postId: Int,
        @Query("replyId") replyId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseData<PostDetailNewBean>>

    // 删除收藏帖子
    @POST("post/delete/collect")
    fun deleteCollect(@Body request: DataBody): Observable<BaseData<Any>>

    // 关注标签
    @GET("follow/tag")
    fun getFollowedTags(
        @Query("userId") userId: Int,
        @Query("keyword") keyword: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<FollowBean>>

    // 搜索粉丝
    @GET("follow/search")
    fun searchFans(
        @Query("keyword") keyword: String,
        @Query("targetType") targetType: String,
        @Query("targetId") targetId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<FanBean>>

    /**
     * Takes only a postId and no paging, so the server alone decides how many similar posts come
     * back.
     */
    @GET("post/similar")
    fun getSimilarPosts(@Query("postId") postId: Int): Observable<BaseListData<SimilarPostBean>>

    // 获取根据名字搜索
    @POST("user/getUserByName")
    fun searchUsersByName(@Body request: DataBody): Observable<BaseListData<UserInfo>>

    // 举报用户
    @POST("user/accusation")
    fun reportUser(@Body request: DataBody): Observable<BaseData<String>>

    // 获取指定用户数据
    @GET("author/{id}")
    fun getAuthor(@Path("id") id: Int): Observable<BaseData<ShopUserBean>>

    // 获取指定用户信息
    @GET("user/{id}")
    fun getUser(@Path("id") id: Int): Observable<BaseData<ShopUserBean>>

    // 获取指定用户商品
    @GET("goods/list/byAuthor/{authorId}")
    fun getGoodsByAuthor(
        @Path("authorId") authorId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<ShopProdBean>>

    // 商品详情页
    @GET("goods/{id}")
    fun getGoodsDetail(@Path("id") id: Int): Observable<BaseData<ProdDetailBean>>

    /**
     * The query names here are snake_case, author_id and goods_id, unlike the camelCase used
     * elsewhere. They must stay as written, because Retrofit sends the annotation text and not the
     * Kotlin parameter names.
     */
    @GET("goods/recommend")
    fun getRecommendGoods(
        @Query("author_id") authorId: Int,
        @Query("goods_id") goodsId: Int
    ): Observable<BaseListData<RecommendBean>>

    /**
     * Also uses the snake_case names author_id and category_id, and lists goods similar to the
     * given category for that author.
     */
    @GET("goods/similar")
    fun getSimilarGoods(
        @Query("author_id") authorId: Int,
        @Query("category_id") categoryId: Int
    ): Observable<BaseListData<SimilarBean>>

    /**
     * Likes a goods item identified by its id in the path, with any extra fields in the DataBody.
     * The answer is a LikeBean, the same type as the post and reply like calls.
     */
    @POST("goods/{goodsId}/like")
    fun likeGoods(
        @Path("goodsId") goodsId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    /**
     * The path segment is lowercase unlike, while the post endpoints use unLike. URL paths are
     * case-sensitive, so each must match its server route exactly.
     */
    @POST("goods/{goodsId}/unlike")
    fun unlikeGoods(
        @Path("goodsId") goodsId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 收藏商品
    @POST("goods/{goodsId}/collect")
    fun collectGoods(
        @Path("goodsId") goodsId: Int,
        @Body body: DataBody
    ): Observable<BaseData<CollectBean>>

    /**
     * Pages a goods item's comments and also sends a commentId, mirroring getPostReplies, which
     * sends a replyId alongside its paging.
     */
    @GET("goods/listComments")
    fun getGoodsComments(
        @Query("goodsId") goodsId: Int,
        @Query("commentId") commentId: Int,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<CommentsBean>>

    // 评论点赞
    @POST("goods/{goodsId}/{commentId}/commentLike")
    fun likeGoodsComment(
        @Path("goodsId") goodsId: Int,
        @Path("commentId") commentId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 评论取消点赞
    @POST("goods/{goodsId}/{commentId}/commentUnLike")
    fun unlikeGoodsComment(
        @Path("goodsId") goodsId: Int,
        @Path("commentId") commentId: Int,
        @Body body: DataBody
    ): Observable<BaseData<LikeBean>>

    // 列出推荐话题
    @GET("tag/getHot")
    fun getHotTags(): Observable<BaseData<TagResultBean>>

    // 添加评论
    @POST("goods/addComment")
    fun addGoodsComment(@Body body: DataBody): Observable<BaseData<AddCommentBean>>

    // 获取banner列表
    @GET("goods/banner")
    fun getBanners(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseListData<SpecialBean>>

    // 收益详情
    @GET("share/balance")
    fun getBalanceDetails(): Observable<BaseListData<BalanceDetailBean>>

    // 获取个人收益
    @POST("share/showBalance")
    fun getShowBalance(@Body body: DataBody): Observable<BaseData<BalanceBean>>

    // 获取收益操作
    @POST("share/operateAliPay")
    fun operateAliPay(@Body body: DataBody): Observable<BaseData<OperateAliPayBean>>

    // 提现
    @POST("share/withdraw")
    fun withdraw(@Body body: DataBody): Observable<BaseData<String>>

}
